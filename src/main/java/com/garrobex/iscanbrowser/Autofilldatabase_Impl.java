/*
 * Implements the Room database for one table, Autofill, which has an auto-increment uid key and
 * nullable host, url, login and psw text columns. createOpenHelper wraps a schema delegate at
 * version 2 in a RoomOpenHelper; that delegate creates, drops and validates the table and forwards
 * create, open and destructive-migration events to registered callbacks. The invalidation tracker
 * watches the same table. clearAllTables empties it. autofillDao builds one DAO on first use and
 * returns that same instance on every later call.
 */
package com.garrobex.iscanbrowser;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Autofilldatabase_Impl extends Autofilldatabase {
  // Null until the first autofillDao call; volatile so that the unlocked first read there sees an
  // instance fully built by another thread.
  private volatile AutofillDao _autofillDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version; RoomOpenHelper compares the identity hash passed after the delegate
    // with the one stored in room_master_table to decide whether the file matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this statement run on a file that already holds the table without
        // failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Autofill` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT, `url` TEXT, `login` TEXT, `psw` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps exactly one row, and its hash must equal
        // the identity hash given to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50a3719082dd636e9458502ede65fb5e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Autofill`");
        // Registered callbacks are told about the destructive migration only after the table is
        // gone, so they see the emptied schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is stored and the tracker initialised before any callback's onOpen
        // runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema: uid is INTEGER, not null and first in the primary key (position 1),
        // while the other columns are nullable and outside the key (position 0).
        final HashMap<String, TableInfo.Column> _columnsAutofill = new HashMap<String, TableInfo.Column>(5);
        _columnsAutofill.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutofill.put("host", new TableInfo.Column("host", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutofill.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutofill.put("login", new TableInfo.Column("login", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutofill.put("psw", new TableInfo.Column("psw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets declare that the entity has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAutofill = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAutofill = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAutofill = new TableInfo("Autofill", _columnsAutofill, _foreignKeysAutofill, _indicesAutofill);
        // Reads the table's actual layout from the open file; a mismatch returns a false result
        // carrying both descriptions, which RoomOpenHelper treats as a failed schema check.
        final TableInfo _existingAutofill = TableInfo.read(_db, "Autofill");
        if (! _infoAutofill.equals(_existingAutofill)) {
          return new RoomOpenHelper.ValidationResult(false, "Autofill(com.garrobex.iscanbrowser.Autofill).\n"
                  + " Expected:\n" + _infoAutofill + "\n"
                  + " Found:\n" + _existingAutofill);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "50a3719082dd636e9458502ede65fb5e", "a593d1f5fe99f527454489a49c0adfa2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the Room configuration decides which concrete helper is built around
    // this callback and database name.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps mean no shadow tables and no views, so Autofill is the only table the tracker
    // observes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Autofill");
  }

  @Override
  public void clearAllTables() {
    // Blocking disk work, so calls from the main thread are rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Autofill`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so a failed DELETE is rolled back. The checkpoint and
      // VACUUM still run afterwards, and VACUUM is skipped while an outer transaction remains open
      // because SQLite cannot vacuum inside one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AutofillDao autofillDao() {
    // Double-checked locking: the fast path skips the lock, and the re-check inside synchronized
    // ensures that two racing threads build only one AutofillDao_Impl.
    if (_autofillDao != null) {
      return _autofillDao;
    } else {
      synchronized(this) {
        if(_autofillDao == null) {
          _autofillDao = new AutofillDao_Impl(this);
        }
        return _autofillDao;
      }
    }
  }
}
