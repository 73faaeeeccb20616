/*
 * Opens the app's SQLite database. It creates the alarm_data, imei_data and server_data tables on
 * first use and migrates older schema versions to version 7 inside a transaction. Other code runs
 * raw SQL through executeQuery for reads and executeUpdate for writes. Both open the database
 * through the helper, which triggers onCreate or onUpgrade on first access.
 */
package com.jalviria.fuhoviewer.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBService extends SQLiteOpenHelper {

    /**
     * Renaming the file makes the helper create a new, empty database instead of opening the
     * existing one.
     */
    private static final String DATABASE_NAME = "palybackData.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored older version on the next open,
     * so a matching step must then be added there.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Stored, but in this class it is only passed on to the superclass.
     */
    Context context;

    public DBService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when no database file exists, so it must build the full version 7 schema directly;
     * onUpgrade is not run for new installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite ignores VARCHAR2 lengths, so these limits are not enforced. NOT NULL ON CONFLICT
        // FAIL makes an insert lacking ip_address, event_time, device_type or event_num fail. The
        // three Y/N flags default to 'N' on new rows.
        String sql_alarm_data = " CREATE TABLE [alarm_data] (" + "  [ip_address] VARCHAR2(100) NOT NULL ON CONFLICT FAIL,"
                + "  [event_time] VARCHAR2(20) NOT NULL ON CONFLICT FAIL," + "  [device_type] VARCHAR2(2) NOT NULL ON CONFLICT FAIL,"
                + "  [channel] VARCHAR2(2),"
                + "  [device_id] VARCHAR2(30) DEFAULT ''," // 设备ID
                + "  [location] VARCHAR2(128) DEFAULT ''," + "  [stream_port] VARCHAR2(5)," + "  [account] VARCHAR2(20),"
                + "  [password] VARCHAR2(20)," + "  [event_num] VARCHAR2(5) NOT NULL ON CONFLICT FAIL,"
                + "  [is_read] VARCHAR2(1) DEFAULT 'N'," + "  [is_display] VARCHAR2(1) DEFAULT 'N',"
                + "  [is_send_to_server] VARCHAR2(1) DEFAULT 'N'," + "  [reason] VARCHAR2(512)) ";

        // IMEI Data
        String sql_imei_data = " CREATE TABLE [imei_data] ([imei] VARCHAR2(100) NOT NULL ON CONFLICT FAIL)";

        // Server Data
        String sql_server_data = " CREATE TABLE [server_data] ( [servername] VARCHAR2(50) NOT NULL ON CONFLICT FAIL,"
                + " [servertime] VARCHAR2(50) NOT NULL ON CONFLICT FAIL)";

        db.execSQL(sql_alarm_data);
        db.execSQL(sql_imei_data);
        db.execSQL(sql_server_data);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades are handled here; a lower stored version goes to the helper's onDowngrade,
        // which this class does not override.
        if (newVersion > oldVersion) {
            // The transaction keeps a migration all-or-nothing, so a failed ALTER does not leave
            // only some of the columns added.
            db.beginTransaction();
            try {
                // Each case upgrades straight to the current version
                switch (oldVersion) {
                    case 1:
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [is_display] VARCHAR2(1) DEFAULT 'N' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [is_send_to_server] VARCHAR2(1) DEFAULT 'N' ");
                        // Existing rows copy their read flag into the new display flag. All
                        // existing rows are marked 'Y' for is_send_to_server, while rows inserted
                        // later default to 'N'.
                        db.execSQL("UPDATE alarm_data SET is_display = is_read ");
                        db.execSQL("UPDATE alarm_data SET is_send_to_server = 'Y' ");

                        // IMEI Data
                        String sql_imei_data = " CREATE TABLE [imei_data] ([imei] VARCHAR2(100) NOT NULL ON CONFLICT FAIL)";

                        // Server Data
                        String sql_server_data = " CREATE TABLE [server_data] ( [servername] VARCHAR2(50) NOT NULL ON CONFLICT FAIL,"
                                + " [servertime] VARCHAR2(50) NOT NULL ON CONFLICT FAIL)";

                        db.execSQL(sql_imei_data);
                        db.execSQL(sql_server_data);
                        // Add device_id and location fields
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [device_id] VARCHAR2(30) DEFAULT '' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    // Version 2 already has is_display, so only is_send_to_server and the later
                    // tables and columns are added.
                    case 2:
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [is_send_to_server] VARCHAR2(1) DEFAULT 'N' ");
                        db.execSQL("UPDATE alarm_data SET is_send_to_server = 'Y' ");

                        // IMEI Data
                        String sql_imei_data2 = " CREATE TABLE [imei_data] ([imei] VARCHAR2(100) NOT NULL ON CONFLICT FAIL)";

                        // Server Data
                        String sql_server_data2 = " CREATE TABLE [server_data] ( [servername] VARCHAR2(50) NOT NULL ON CONFLICT FAIL,"
                                + " [servertime] VARCHAR2(50) NOT NULL ON CONFLICT FAIL)";

                        db.execSQL(sql_imei_data2);
                        db.execSQL(sql_server_data2);
                        // Add device_id and location fields
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [device_id] VARCHAR2(30) DEFAULT '' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    case 3:
                        // IMEI Data
                        String sql_imei_data_version_3 = " CREATE TABLE [imei_data] ([imei] VARCHAR2(100) NOT NULL ON CONFLICT FAIL)";

                        // Server Data
                        String sql_server_data_version_3 = " CREATE TABLE [server_data] ( [servername] VARCHAR2(50) NOT NULL ON CONFLICT FAIL,"
                                + " [servertime] VARCHAR2(50) NOT NULL ON CONFLICT FAIL)";

                        db.execSQL(sql_imei_data_version_3);
                        db.execSQL(sql_server_data_version_3);
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [device_id] VARCHAR2(30) DEFAULT '' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    case 4:
                        // Server Data
                        String sql_server_data_version_4 = " CREATE TABLE [server_data] ( [servername] VARCHAR2(50) NOT NULL ON CONFLICT FAIL,"
                                + " [servertime] VARCHAR2(50) NOT NULL ON CONFLICT FAIL)";

                        db.execSQL(sql_server_data_version_4);
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [device_id] VARCHAR2(30) DEFAULT '' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    case 5:
                        // Add device_id and location fields
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [device_id] VARCHAR2(30) DEFAULT '' ");
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    case 6:
                        // Add location field
                        db.execSQL("ALTER TABLE [alarm_data] ADD COLUMN [location] VARCHAR2(128) DEFAULT '' ");
                        break;
                    default:
                        break;
                }
                // Reached only when every statement succeeded. If an exception skips it,
                // endTransaction discards this migration's changes and the error is only logged.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("TAG", "DB onUpgrade:" + e.getMessage());
            }
            // Placed after the catch so the transaction is closed on both the success and the
            // failure path.
            db.endTransaction();
        }
    }

    /**
     * getReadableDatabase opens the database, creating or upgrading it if needed, and myArgs fill
     * the ? placeholders in order. The caller owns the returned Cursor and must close it; the
     * database is left open.
     */
    public Cursor executeQuery(String mySql, String[] myArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(mySql, myArgs);

    }

    /**
     * For statements that return no rows. execSQL rejects a null args array, so pass an empty
     * array when the SQL has no placeholders.
     */
    public void executeUpdate(String mySql, Object[] myArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(mySql, myArgs);
    }

}
