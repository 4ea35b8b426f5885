/*
 * Owns the app's SQLite database. The constructor opens it for writing at once, so
 * SQLiteOpenHelper runs onCreate for a new file, or onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds the device table and the time table. onUpgrade brings older
 * files up to date by adding each missing column that existsColumnInTable finds. Callers then
 * share the single open db field through the insert, query and raw-SQL helpers, and must call
 * close when they are finished.
 */
package com.alvirex.miotstorylink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Opened once in the constructor and reused by every helper below; it stays usable until close
     * is called.
     */
    public SQLiteDatabase db;
    static final String TAG = "SEMAIOT/DatabaseHelper";
    static final String DATABASE_NAME = "SEMAIOTV1.db";
    /**
     * Raising this number makes the next open of an existing file run onUpgrade with the old and
     * new versions.
     */
    static final int DATABASE_VERSION = 13;

    static final String IOT_TABLE = "iot";
    static final String RTIME_TABLE = "rtimeiot";
    static final String TIME_TABLE = "timeiot";

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Because the database is opened here rather than later, schema creation or upgrade runs
        // inside the constructor on the calling thread, and any failure comes out of new
        // DatabaseHelper.
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DatabaseHelper onCreate called");

        // These defaults apply only to newly created files; for example, a new row with no
        // sw_count gets 3 and one with no disp_order gets 9999.
        db.execSQL("CREATE TABLE " + IOT_TABLE + " (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "device_name TEXT," +
                        "switch_name1 TEXT," +
                        "switch_name2 TEXT," +
                        "switch_name3 TEXT," +
                        "device_q TEXT," +
                        "device_ssid TEXT," +
                        "ble_mac TEXT," +
                        "ble_hashkey TEXT," +
                        "bridge_name TEXT," +
                        "bridge_mac TEXT," +
                        "bridge_hashkey TEXT," +
                        "bridge_s3_sno INTEGER default 0," +
                        "sversion TEXT," +
                        "device_me INTEGER default 1," +
                        "sw_count INTEGER default 3," +
                        "sw1_use INTEGER default 1," +
                        "sw2_use INTEGER default 1," +
                        "sw3_use INTEGER default 1," +
                        "disp_order INTEGER default 9999," +
                        "device_local INTEGER default 0," +
                        "device_type INTEGER default 0" +
                        ");"
        );
        // The time table stores all its values as text; onUpgrade adds rtime and ttime to files
        // made before those columns existed.
        db.execSQL("CREATE TABLE " + TIME_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "stime TEXT," +
                "timez TEXT," +
                "rtime TEXT," +
                "ttime TEXT," +
                "vesion TEXT," +
                "main_id TEXT" +
                ");"
        );
    }

    @Override
    public synchronized void close() {
        // Closes the cached handle before the helper releases its own state.
        db.close();
        super.close();
    }

    /**
     * Reports whether a column exists by reading only the column names of an empty result. Any
     * error, such as a missing table, is logged and treated as false.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck)  {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names are needed
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            Log.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            // Runs on every path, including both early returns, so the cursor is always closed.
            if (mCursor != null) mCursor.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "database upgrade requested, ignored.");

        // Nothing runs on a downgrade or an equal version. Each column below is checked on its
        // own, so a file from any older version gains only what it lacks, and running this again
        // changes nothing.
        if(newVersion > oldVersion){
            Log.w(TAG, "**********************************************.");
            Log.w(TAG, "**********************************************.");
            Log.w(TAG, "**********************************************.");
            Log.w(TAG, "**********************************************.");
            Log.w(TAG, "**********************************************.");
            Log.w(TAG, "**********************************************.");
            // Add missing columns to the Time Table
            if (existsColumnInTable(db, TIME_TABLE, "rtime") == false)
                db.execSQL("ALTER TABLE " + TIME_TABLE + " ADD COLUMN rtime TEXT;");
            if (existsColumnInTable(db, TIME_TABLE, "ttime") == false)
                db.execSQL("ALTER TABLE " + TIME_TABLE + " ADD COLUMN ttime TEXT;");

            // Add missing columns to the IOT Devices Table
            if (existsColumnInTable(db, IOT_TABLE, "sversion") == false)
                db.execSQL("ALTER TABLE " + IOT_TABLE + " ADD COLUMN sversion TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "ble_mac") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN ble_mac TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "ble_hashkey") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN ble_hashkey TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "bridge_name") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN bridge_name TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "bridge_mac") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN bridge_mac TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "bridge_hashkey") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN bridge_hashkey TEXT;");
            // Columns added by ALTER here have no default, so rows that existed before the upgrade
            // read NULL for sw_count, the switch flags, disp_order and bridge_s3_sno. Newly
            // created files give those columns 3, 1, 9999 and 0.
            if (existsColumnInTable(db, IOT_TABLE, "sw_count") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN sw_count INTEGER;");
            if (existsColumnInTable(db, IOT_TABLE, "sw1_use") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN sw1_use INTEGER;");
            if (existsColumnInTable(db, IOT_TABLE, "sw2_use") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN sw2_use INTEGER;");
            if (existsColumnInTable(db, IOT_TABLE, "sw3_use") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN sw3_use INTEGER;");
            if (existsColumnInTable(db, IOT_TABLE, "switch_name1") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN switch_name1 TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "switch_name2") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN switch_name2 TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "switch_name3") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN switch_name3 TEXT;");
            if (existsColumnInTable(db, IOT_TABLE, "disp_order") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN disp_order INTEGER;");
            if (existsColumnInTable(db, IOT_TABLE, "bridge_s3_sno") == false)
                db.execSQL("ALTER TABLE "+IOT_TABLE+" ADD COLUMN bridge_s3_sno INTEGER;");
        }
    }

    /**
     * Inserts one device row. SQLiteDatabase.insert returns -1 on failure, which becomes false;
     * any row id it returns becomes true.
     */
    public boolean insertNewConnection(ContentValues cv) {
        Log.d(TAG, "insertNewConnection: " + cv);
        Long rowid = db.insert(IOT_TABLE, "", cv);
        if ( rowid < 0 ){
            Log.e(TAG, "database insert failed: " + rowid);
            return false;
        }
        Log.d(TAG, "database insert success, rowid=" + rowid);
        return true;
    }


    /**
     * Uses the same insert pattern for the time table, but only logs the outcome, so callers
     * cannot detect a failed insert.
     */
    public void insertNewTimeTable(ContentValues cv) {
        Log.d(TAG, "insertNewConnection: " + cv);
        Long rowid = db.insert(TIME_TABLE, "", cv);
        if ( rowid < 0 ){
            Log.e(TAG, "database insertNewMD5 insert failed: " + rowid);
        } else {
            Log.d(TAG, "database insertNewMD5 insert success, rowid=" + rowid);
        }
    }

    /**
     * Returns the cursor's row count, or -1 when reading it throws, for example when a null cursor
     * from selectQuery is passed in.
     */
    public int getCount(Cursor cursor) {
        Log.d(TAG, "getCount()");
        int x = -1;
        try {
            x = cursor.getCount();
            Log.d(TAG, "count=" + x);
        } catch (Exception e) {
            Log.e(TAG, "database exception: " + e);
            x = -1;
        }
        return x;
    }

    /**
     * Returns every column of every device row; the caller owns the cursor and must close it.
     */
    public Cursor queryAll() {
        Log.d(TAG, "queryAll()");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(IOT_TABLE);
        return qb.query(db, null, null, null, null, null, null);
    }

    public Cursor getMountById(int id) {
        Log.d(TAG, "getMountById()");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(IOT_TABLE);
        // %d limits the filter to a plain integer, so id 7 gives the clause id=7 and no caller
        // text reaches the SQL.
        String where = String.format("id=%d", id);
        return qb.query(db, null, where, null, null, null, null);
    }

    /**
     * Runs a statement that returns nothing. Errors are printed and swallowed, so to the caller a
     * failed statement looks the same as a successful one.
     */
    public void executeQuery(String query) {
        try {
            db.execSQL(query);
        } catch (Exception error) {
            System.out.println("DATABASE ERROR " + error);
        }
    }

    /**
     * Runs a raw query and returns null instead of throwing on error, so callers must check for
     * null before using the cursor.
     */
    public Cursor selectQuery(String query) {
        Cursor result = null;
        try {
            result = db.rawQuery(query, null);
        } catch (Exception error) {
            System.out.println("DATABASE ERROR " + error);
        }
        return result;
    }
}
