/*
 * Implements the saved-login DAO over a Room database: writes go through adapters built once in
 * the constructor, and reads run raw SQL and map each cursor row to an Autofill. Every write runs
 * inside its own transaction that commits only if no exception escapes, and every query closes its
 * cursor and returns its pooled statement in a finally block. Passwords pass through
 * AccountCridentEncrypt on both paths: getPsw's plain text is encrypted before binding, and the
 * column value is decrypted before being handed to setPsw, which encrypts it again for the entity
 * field.
 */
package com.garrobex.iscanbrowser;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.garrobex.iscanbrowser.utils.AccountCridentEncrypt;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class AutofillDao_Impl implements AutofillDao {
  /**
   * Shared database handle; all adapters and statements are bound to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Autofill> __insertionAdapterOfAutofill;

  private final EntityDeletionOrUpdateAdapter<Autofill> __deletionAdapterOfAutofill;

  private final EntityDeletionOrUpdateAdapter<Autofill> __updateAdapterOfAutofill;

  /**
   * Reusable compiled DELETE statement; it must be acquired and released around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfCleareTable;

  public AutofillDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAutofill = new EntityInsertionAdapter<Autofill>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL so SQLite assigns a fresh row id; any other uid is
        // inserted as given, and OR ABORT fails the statement if that uid already exists.
        return "INSERT OR ABORT INTO `Autofill` (`uid`,`host`,`url`,`login`,`psw`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Autofill value) {
        // Positions 1 to 5 follow the column list above; null fields are bound as SQL NULL rather
        // than skipped.
        stmt.bindLong(1, value.uid);
        if (value.host == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.host);
        }
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        if (value.login == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.login);
        }
        // getPsw returns the decrypted field, so the value is encrypted again before it reaches
        // the column.
        if (value.getPsw() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, AccountCridentEncrypt.encrypt(value.getPsw()));
        }
      }
    };
    this.__deletionAdapterOfAutofill = new EntityDeletionOrUpdateAdapter<Autofill>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key identifies the row, so the other fields of the passed object are
        // ignored.
        return "DELETE FROM `Autofill` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Autofill value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfAutofill = new EntityDeletionOrUpdateAdapter<Autofill>(__db) {
      @Override
      public String createQuery() {
        // uid appears both as a column to set and as the key in WHERE; both take value.uid, so the
        // key never changes and only the row with that uid is rewritten.
        return "UPDATE OR ABORT `Autofill` SET `uid` = ?,`host` = ?,`url` = ?,`login` = ?,`psw` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Autofill value) {
        stmt.bindLong(1, value.uid);
        if (value.host == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.host);
        }
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        if (value.login == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.login);
        }
        if (value.getPsw() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, AccountCridentEncrypt.encrypt(value.getPsw()));
        }
        // Position 6 is the WHERE key.
        stmt.bindLong(6, value.uid);
      }
    };
    this.__preparedStmtOfCleareTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row but keeps the table.
        final String _query = "DELETE FROM autofill";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(Autofill... users) {
    // Room's guard against this blocking call running inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    // All users go in one transaction: if any insert aborts, the exception skips
    // setTransactionSuccessful and endTransaction rolls back every row inserted so far.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAutofill.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Autofill user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the uid and runs the DELETE; a uid not in the table deletes nothing and
      // raises no error.
      __deletionAdapterOfAutofill.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePw(Autofill autofill) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An object whose uid matches no row updates nothing.
      __updateAdapterOfAutofill.handle(autofill);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void cleareTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it is returned whether or not the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleareTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleareTable.release(_stmt);
    }
  }

  @Override
  public List<Autofill> getAll() {
    final String _sql = "SELECT * FROM autofill";
    // 0 is the number of bind arguments; the query object comes from Room's pool and must be
    // released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name; a missing column throws before any row is
      // read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfPsw = CursorUtil.getColumnIndexOrThrow(_cursor, "psw");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<Autofill> _result = new ArrayList<Autofill>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Autofill _item;
        _item = new Autofill();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.host = _cursor.getString(_cursorIndexOfHost);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.login = _cursor.getString(_cursorIndexOfLogin);
        // The column holds ciphertext: it is decrypted here, and setPsw encrypts it again for the
        // entity field.
        _item.setPsw(AccountCridentEncrypt.decrypt(_cursor.getString(_cursorIndexOfPsw)));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the statement returns both resources even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Autofill> findByUrl(String url) {
    // The caller's string is the LIKE pattern, so % and _ act as wildcards, and a null url matches
    // no row.
    final String _sql = "SELECT * FROM autofill WHERE url LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfPsw = CursorUtil.getColumnIndexOrThrow(_cursor, "psw");
      // Same mapping as getAll, applied to the filtered rows.
      final List<Autofill> _result = new ArrayList<Autofill>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Autofill _item;
        _item = new Autofill();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.host = _cursor.getString(_cursorIndexOfHost);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.login = _cursor.getString(_cursorIndexOfLogin);
        _item.setPsw(AccountCridentEncrypt.decrypt(_cursor.getString(_cursorIndexOfPsw)));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Autofill findByUrlAndLoginAndPw(String url, String login, String pw) {
    // Three patterns are bound in order url, login, pw, and a row must match all of them.
    final String _sql = "SELECT * FROM autofill WHERE url LIKE ? AND login LIKE ? AND psw LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    _argIndex = 3;
    if (pw == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pw);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfPsw = CursorUtil.getColumnIndexOrThrow(_cursor, "psw");
      final Autofill _result;
      // Only the first matching row is mapped; further matches are ignored, and no match returns
      // null.
      if(_cursor.moveToFirst()) {
        _result = new Autofill();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.host = _cursor.getString(_cursorIndexOfHost);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.login = _cursor.getString(_cursorIndexOfLogin);
        _result.setPsw(AccountCridentEncrypt.decrypt(_cursor.getString(_cursorIndexOfPsw)));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Autofill findByUrlAndLogin(String url, String login) {
    // If several rows share the url and login patterns, the one returned is whichever SQLite
    // yields first, since the query has no ORDER BY.
    final String _sql = "SELECT * FROM autofill WHERE url LIKE ? AND login LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    _argIndex = 2;
    if (login == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, login);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfPsw = CursorUtil.getColumnIndexOrThrow(_cursor, "psw");
      final Autofill _result;
      if(_cursor.moveToFirst()) {
        _result = new Autofill();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.host = _cursor.getString(_cursorIndexOfHost);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.login = _cursor.getString(_cursorIndexOfLogin);
        _result.setPsw(AccountCridentEncrypt.decrypt(_cursor.getString(_cursorIndexOfPsw)));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Autofill findByUid(String id) {
    // uid is an integer column, but the id string is compared as text by LIKE; for example id "7"
    // matches uid 7 only, while "7%" would also match 70.
    final String _sql = "SELECT * FROM autofill WHERE uid LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "host");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "login");
      final int _cursorIndexOfPsw = CursorUtil.getColumnIndexOrThrow(_cursor, "psw");
      final Autofill _result;
      // uid is the primary key, so an exact id gives at most one row; null is returned when none
      // exists.
      if(_cursor.moveToFirst()) {
        _result = new Autofill();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.host = _cursor.getString(_cursorIndexOfHost);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.login = _cursor.getString(_cursorIndexOfLogin);
        _result.setPsw(AccountCridentEncrypt.decrypt(_cursor.getString(_cursorIndexOfPsw)));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
