/*
 * Wraps one Android SQLiteDatabase handle, kept in myDB and opened by a constructor, openDB or
 * createDB, and builds SQL by joining the table names, columns and condition strings the caller
 * passes. Most methods first check that the handle exists and is open, log through
 * MobileList.gLogger, catch SQLiteException, and report failure by returning false or null, or
 * nothing, instead of throwing. Query results come back either as string arrays, with the cursor
 * closed inside, or as open Cursor objects that the caller must close. closeDB releases the
 * handle, and later calls that test isOpen then return early.
 */
package com.garrobex.iscanbrowser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Map;

public class SQLiteHelper {

    /**
     * Path last passed to a constructor, openDB or createDB; openDB opens it and closeDB logs it.
     */
    private String m_DatabaseName = "";

    /**
     * The single handle every method works on; null until an open succeeds, and a failed open or
     * create leaves it as it was.
     */
    private SQLiteDatabase myDB = null;

    /**
     * Opens an existing file only; if that fails the error is logged and myDB stays null, so
     * callers should check isOpened.
     */
    public SQLiteHelper(String filename) {
        super();
        m_DatabaseName = filename;
        openDB(filename);
    }

    /**
     * bCreate picks createDB, which makes the file when it is missing, over openDB, which needs
     * the file to exist.
     */
    public SQLiteHelper(String filename, boolean bCreate) {
        super();
        m_DatabaseName = filename;
        if (bCreate)
            createDB(filename);
        else
          openDB(filename);
    }
    
    public boolean isOpened () {
    	if (myDB != null && myDB.isOpen())
    		return true;
    	return false;
    }

    public boolean openDB (String filename)
    {
        // An empty path returns false without touching myDB or the logged path.
        if (filename.length() == 0)
            return false;
        m_DatabaseName = filename;
        MobileList.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);
        try {
        	// No open-mode flag is set, so the file opens read-write, without the localized
        	// collator, and is not created when absent.
        	myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        	MobileList.gLogger.putt("DB opened\n");
            // synchronous=OFF lets SQLite skip syncing to disk after writes: writes are faster,
            // but a crash or power loss can lose recent ones. count_changes=OFF keeps
            // data-changing statements from returning a row count.
            myDB.execSQL("PRAGMA synchronous=OFF");
            myDB.execSQL("PRAGMA count_changes=OFF");
            MobileList.gLogger.putt("PRAGMA synchronous=OFF\n");
        } catch (SQLiteException e) {
        	MobileList.gLogger.putt("Can't open DB: %s\n", e.toString());
        }
        // Success is judged by the handle's state, not by whether an exception was caught.
        if (myDB != null && myDB.isOpen())
            return true;
        return false;
    }

    /**
     * Unlike openDB, an empty path is not rejected, and the result is true whenever myDB is
     * non-null, without an isOpen check.
     */
    public boolean createDB (String filename)
    {
        m_DatabaseName = filename;
        try {
        	myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            myDB.execSQL("PRAGMA synchronous=OFF");
            myDB.execSQL("PRAGMA count_changes=OFF");
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't open DB: %s\n", e.toString());
        }
        if (myDB != null)
            return true;
        return false;
    }

    public boolean createTable (String table_name, ArrayList<String> columns, ArrayList<String> columns_type)
    {
    	MobileList.gLogger.putt("SQLiteHelper.createTable\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return false;
    	}
        if (!myDB.isOpen()) {
            MobileList.gLogger.putt("database is not opened\n");
            return false;
        }
        // Each column needs exactly one type. Empty lists pass this check and give "()", which
        // SQLite rejects, so the call returns false.
        if (columns == null || columns_type == null || (columns.size() != columns_type.size()) )
            return false;
        // Example: columns ["id","name"] with types ["INTEGER PRIMARY KEY","TEXT"] give "CREATE
        // TABLE t (id INTEGER PRIMARY KEY, name TEXT)".
        String default_fields_str = "(";
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0)
                default_fields_str += ", ";
            default_fields_str += columns.get(i) + " " + columns_type.get(i);
        }
        default_fields_str += ")";
        String sql = "CREATE TABLE " + table_name + " " + default_fields_str;
        MobileList.gLogger.putt("SQL: %s\n", sql);
        try {
            myDB.execSQL(sql);
            return true;
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't create table: %s\n", sql);
        }
        return false;
    }

    /**
     * Creates an FTS3 full-text table with three fixed text columns. Nothing is caught here, so an
     * error such as the table already existing reaches the caller. A null handle does nothing.
     */
    public void createTableFTS(String table_name) {
        if (myDB != null)
        {
            String default_i_fields_str = "CREATE VIRTUAL TABLE " + table_name + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";

            myDB.execSQL(default_i_fields_str);
        }
    }

    public void emptyTable (String table_name)
    {
    	MobileList.gLogger.putt("SQLiteHelper.emptyTable\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return;
    	}
        if (!myDB.isOpen()){
            MobileList.gLogger.putt("database is not opened\n");
            return;
        }
        try {
            // A null where clause deletes every row but keeps the table and its schema.
            myDB.delete(table_name, null, null);
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't empty table: %s\n", e.toString());
        }
    }

    /**
     * Inserts all rows inside one transaction. insert reports a failed row by returning -1, which
     * is ignored here, so the other rows are still committed.
     */
    public boolean insertBulkData(String table_name, ContentValues[] values)
    {
        MobileList.gLogger.putt("insertBulkData\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return false;
    	}
        if (!myDB.isOpen()) {
            MobileList.gLogger.putt("database is not opened\n");
            return false;
        }

        myDB.beginTransaction();
        try {
            for (int i=0; i<values.length; i++) {
                 myDB.insert(table_name, null, values[i]);
            }
            //only correct way to say to system that all data has been inserted
            myDB.setTransactionSuccessful();
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't create table: %s\n", e.toString());
            return false;
        } finally {
        	// Always runs. It commits if setTransactionSuccessful was reached and rolls back
        	// otherwise, including on the early return false.
        	myDB.endTransaction();
        }
        return true;
    }

    /**
     * Inserts a single row with no explicit transaction; the new row id is discarded and a failure
     * is only logged.
     */
    public void insertData (String table_name, ContentValues values)
    {
        MobileList.gLogger.putt("SQLiteHelper.insertData\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return;
    	}
        if (!myDB.isOpen()) {
            MobileList.gLogger.putt("database is not opened\n");
            return;
        }
        try {
        	myDB.insert(table_name, null, values);
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't insert data: %s\n", e.toString());
        }
    }

    public void updateData (String table_name, String column, String value, String condition) {
        MobileList.gLogger.putt("SQLiteHelper.updateData\n");
        if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return;
    	}
        if (!myDB.isOpen()) {
            MobileList.gLogger.putt("database is not opened\n");
            return;
        }
        // quotes inside the value are doubled so it stays a single SQL literal
        String sql = "UPDATE " + table_name + " SET " + column + " = \'" + String.valueOf((Object) value).replace("'", "''") + "\'";
        // With no condition, every row in the table is updated.
        if (condition != null) {
            sql += " WHERE " + condition;
        }
        else {
            sql += ";";
        }
        MobileList.gLogger.putt("SQL: %s\n", sql);
        try {
        	myDB.execSQL(sql);
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't update data: %s\n", sql);
        }
        MobileList.gLogger.putt("SQLiteHelper.updateData[END]\n");
    }

    /**
     * Returns true only when at least one row was removed; a null condition deletes all rows.
     * There is no handle check, so it needs an open database.
     */
    public boolean deleteRow(String table_name, String condition) {
        boolean bResult = false;
    	try {
  	      	int numberOfRows
  	           = myDB.delete(table_name, condition, null);
  	      	MobileList.gLogger.putt("Deletes %d rows\n", numberOfRows);
  	      	if (numberOfRows > 0)
  	      		bResult = true;
  	    } catch (SQLiteException e) {
            MobileList.gLogger.putt("Exception: %s\n", e.toString());
  	    }
    	return bResult;
    }

    /**
     * Inserts the row, or replaces the row with the same primary key.
     */
    public boolean replaceData(String table_name, ContentValues values) {
        // CONFLICT_REPLACE deletes any row that clashes on a primary key or UNIQUE column and then
        // inserts; a result of -1 means the insert failed.
        if (myDB == null || !myDB.isOpen()) {
            MobileList.gLogger.putt("database is not opened\n");
            return false;
        }
        try {
            return myDB.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't replace data: %s\n", e.toString());
        }
        return false;
    }

    /**
     * Like the two-argument deleteRow, but each ? in condition is bound in order from
     * selectionArgs, so values need no quoting.
     */
    public boolean deleteRow(String table_name, String condition, String[] selectionArgs) {
        boolean bResult = false;
        try {
            bResult = myDB.delete(table_name, condition, selectionArgs) > 0;
        } catch (SQLiteException e) {
            MobileList.gLogger.putt("Exception: %s\n", e.toString());
        }
        return bResult;
    }

    /**
     * Runs one statement that returns no rows. Errors are logged and swallowed, so the caller gets
     * no signal of failure.
     */
    public void execute(String sql) {
    	try {
    		myDB.execSQL(sql);
    	} catch (SQLiteException e) {
            MobileList.gLogger.putt("Exception: %s\n", e.toString());
  	    }
    }

    public String[] getHeader(String table_name) {
        String fields[] = null;
    	if (myDB != null) {
    		// Column names come from the statement, not the data, so this works on an empty table
    		// too; the result is null when the handle is null or the query fails.
    		String sql = "SELECT * FROM " + table_name + " LIMIT 1";

    		try {
                Cursor cursor = myDB.rawQuery(sql, null);
                fields = cursor.getColumnNames();
                cursor.close();
    		} catch (SQLiteException e) {
                MobileList.gLogger.putt("Can't get headers: %s\n", e.toString());
    	    }
    	}
    	return fields;
    }

    /**
     * Copies every row into String arrays and closes the cursor before returning. The result is
     * null, not an empty list, when no row matches or the query fails.
     */
    public ArrayList<String[]> select(String table_name, String fields_str, String condition, boolean reverse) {
    	MobileList.gLogger.putt("SQLiteHelper.select\n");
    	ArrayList<String[]> myArray = null;
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return null;
    	}

        String sql = "SELECT " + fields_str + " FROM " + table_name;

        if (condition != null) {
            sql += " WHERE " + condition;
        }
        if (reverse) {
            // Sorts by the first selected column, highest first. Example: fields "id, name" give
            // "SELECT id, name FROM t ORDER BY 1 DESC".
            sql += " ORDER BY 1 DESC";
        }

        if (!myDB.isOpen()) {
        	MobileList.gLogger.putt("database is not opened\n");
        	return null;
        }

  	  try {
	      MobileList.gLogger.putt("SQL: %s\n", sql);

	      Cursor cursor = myDB.rawQuery(sql, null);

	      int nRows = cursor.getCount();
	      if (nRows > 0) {
	    	  MobileList.gLogger.putt("found %d rows\n", nRows);
	    	  myArray = new ArrayList<String[]>();
	          for (int i = 0; i< nRows; i++) {
	          	if (cursor.moveToPosition(i)) {
	          		String[] row = new String[cursor.getColumnCount()];
	          		for (int no_column = 0; no_column < cursor.getColumnCount(); no_column ++) {
	          			String field = cursor.getString(no_column);
	          			if (field != null)
	          				row[no_column] = field;
	          			else
	          				row[no_column] = "NULL";
	          		}
	          		myArray.add(row);
	          	}
	          }
	      }
	      else
	      {
	          MobileList.gLogger.putt("Didn't find any row\n");
	      }
	      cursor.close();
	    } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't do selection: %s\n", sql);
	    }
        return myArray;
    }

    /**
     * Builds the same SQL as select but wraps the table name in double quotes, so names with
     * spaces or keywords work. It returns an open cursor that the caller must close.
     */
    public Cursor selectCursor (String table_name, String fields_str, String condition, boolean reverse) {
    	MobileList.gLogger.putt("SQLiteHelper.selectCursor\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return null;
    	}

        String sql = "SELECT " + fields_str + " FROM \"" + table_name + "\"";

        if (condition != null) {
            sql += " WHERE " + condition;
        }
        if (reverse) {
            sql += " ORDER BY 1 DESC";
        }

        if (!myDB.isOpen()) {
        	MobileList.gLogger.putt("database is not opened\n");
        	return null;
        }

        Cursor cursor = null;
  	  try {
	      MobileList.gLogger.putt("SQL: %s\n", sql);

	      cursor = myDB.rawQuery(sql, null);

	      // getCount makes the query run. With no rows the cursor is closed and null is returned,
	      // and a failed query also leaves null.
	      int nRows = cursor.getCount();
	      if (nRows > 0) {
	    	  MobileList.gLogger.putt("found rows: %d\n", nRows);
	      }
	      else
	      {
	          MobileList.gLogger.putt("Didn't find any row\n");
	          cursor.close();
	          return null;
	      }
	    } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't do selection: %s\n", e.toString());
	    }
        return cursor;
    }

    /**
     * Returns the cursor even when it is empty, with no ordering; it is null only when the handle
     * is missing or closed or the query fails. The caller closes it.
     */
    public Cursor selectColumnCursor (String table_name, String fields_str, String condition) {
    	MobileList.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return null;
    	}

        String sql = "SELECT " + fields_str + " FROM " + table_name;

        if (condition != null) {
            sql += " WHERE " + condition;
        }

        if (!myDB.isOpen()) {
        	MobileList.gLogger.putt("database is not opened\n");
        	return null;
        }

        Cursor cursor = null;
  	  try {
	      MobileList.gLogger.putt("SQL: %s\n", sql);

	      cursor = myDB.rawQuery(sql, null);
	    } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't do selection: %s\n", sql);
	    }
        return cursor;
    }

    public boolean addColumnWithDefaultValue (String table_name, String column_name, String column_type, String field_value) {
    	MobileList.gLogger.putt("SQLiteHelper.addColumnWithDefaultValue\n");
    	// quotes inside the default value are doubled so it stays a single SQL literal
    	String sql = "ALTER TABLE " + table_name + " ADD " + column_name + " " + column_type + " NOT NULL DEFAULT \'" + String.valueOf((Object) field_value).replace("'", "''") + "\'";
    	// This guard covers only the try block, so with no open handle the method falls through to
    	// false.
    	if (myDB != null && myDB.isOpen())
    	try {
    		MobileList.gLogger.putt("SQL: %s\n", sql);
			myDB.execSQL(sql);
			return true;
		} catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't add column: %s\n", e.toString());
		}
    	return false;
    }
    
    public boolean isColumnExist (String table_name, String column_name) {
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return false;
    	}
    	if (myDB.isOpen())
    	try {
    		// table_info returns one row per column, and none for an unknown table, which gives
    		// false.
    		String sql = "PRAGMA table_info(" + table_name + ")";
	  	    Cursor cursor = myDB.rawQuery(sql, null);
	  	    int nRows = cursor.getCount();
	  	    if (nRows > 0) {
	            for (int i = 0; i< nRows; i++) {
	            	if (cursor.moveToPosition(i)) {
	            		String field = cursor.getString(1);//1 is index of "name" in result of PRAGMA table_info(.....)
	            		// equals is case-sensitive while SQLite column names are not, so "Qty"
	            		// does not match a column named "qty".
	            		if (field.equals(column_name)) {
	            			cursor.close();
	            			return true;
	            		}	            		
	            	}
	            }
	  	    }
	  	    cursor.close();
		} catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't read is Column Exist: %s\n", e.toString());
		}
	    return false;
    }
    
    /**
     * With a non-null alias map, each requested column is replaced by its mapped expression, and a
     * column missing from the map makes the builder throw. catch(Exception) turns that into a null
     * result. There is no handle check here.
     */
    public Cursor query(String table_name, String condition, String[] selectionArgs, String[] projection, Map<String, String> mAliasMap){
    	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table_name);
		builder.setProjectionMap(mAliasMap);
		Cursor cursor = null;
		try {
			cursor = builder.query(myDB, projection, condition, selectionArgs, null, null, null);
		} catch (Exception e) {
            MobileList.gLogger.putt("query exception: %s\n", e.toString());
		}

		if (cursor == null) {
			return null;
		}
		// moveToFirst both tests for a row and leaves the cursor on it, so the caller can read the
		// first row without moving the cursor.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
    }

    /**
     * Keeps only the first column of each row; SQL NULL stays Java null here, unlike select. The
     * result is null when no rows match.
     */
    public String[] selectColumn (String table_name, String fields_str, String condition) {
    	MobileList.gLogger.putt("SQLiteHelper.selectColumn\n");
        String arr[] = null;
    	if (myDB == null) {
    		MobileList.gLogger.putt("Opps! DB not opened!\n");
    		return null;
    	}

        String sql = "SELECT " + fields_str + " FROM " + table_name;

        if (condition != null) {
            sql += " WHERE " + condition;
        }

        if (!myDB.isOpen()) {
        	MobileList.gLogger.putt("database is not opened\n");
        	return null;
        }

  	    try {
	      MobileList.gLogger.putt("SQL: %s\n", sql);

	      Cursor cursor = myDB.rawQuery(sql, null);

	      int nRows = cursor.getCount();
	      if (nRows > 0) {
	    	  MobileList.gLogger.putt("found %d rows\n", nRows);
	    	  arr = new String[nRows];
	          for (int i = 0; i< nRows; i++) {
	          	if (cursor.moveToPosition(i)) {
	          		arr[i] = cursor.getString(0);
	          	}
	          }
	      }
	      else
	      {
	          MobileList.gLogger.putt("Didn't find any row\n");
	      }
	      cursor.close();
	    } catch (SQLiteException e) {
            MobileList.gLogger.putt("Can't do selection: %s\n", sql);
	    }
        return arr;
    }

    /**
     * myDB is not reset, so isOpened then returns false and openDB can reopen a file later.
     */
    public void closeDB () {
        MobileList.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);
        if (myDB != null && myDB.isOpen())
            myDB.close();
    }

}
