/*
 * Opens the app's SQLite store and, when it is first created, builds its three tables: a
 * single-row user record, the local score log and the downloaded global scores. onCreate makes
 * sys_user first and then seeds it with one blank row, so later updates that pass no WHERE clause
 * always have exactly that row to change. Query is the only shown code that reads or writes these
 * tables.
 */
package r7eq.brain_exercises;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
 
	private static final String DATABASE_NAME = "sys.db";
	private static final int DATABASE_VERSION = 1;
	
    public DB(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
     
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sys_user` ("+
			" `UsrID` INTEGER PRIMARY KEY,"+
			" `UsrType` INTEGER,"+/* 1 = full, -1 = demo, 0 = other */ 
			" `UsrSettings` TEXT,"+
			" `UsrName` TEXT,"+
			" `UsrCountry` INTEGER,"+
			" `UsrMobile` TEXT,"+
			" `UsrEMail` TEXT,"+
			" `UsrLast` TEXT);");
		/* UsrSettings holds language ＠ volume */
		try{Cursor cursor = db.rawQuery("SELECT * FROM `sys_user`", null); cursor.moveToFirst(); cursor.getString(2);}
		catch(Exception e){ContentValues values = new ContentValues();
				// On a new database the table is empty, so moving to the first row fails and
				// getString throws; the catch then inserts the default row with UsrID 0 and type
				// 0.
				values.put("UsrID", 0);
				values.put("UsrType", 0);
				values.put("UsrSettings", "");
				values.put("UsrName", "");
				values.put("UsrCountry", 0);
				values.put("UsrMobile", "");
				values.put("UsrEMail", "");
				values.put("UsrLast", "");
				db.insert("sys_user", null, values);}
				
        // ScrDate fills itself from CURRENT_TIMESTAMP, so an insert only has to give the game and
        // the mark.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sys_score` ("+
			" `ScrDate` DATETIME DEFAULT CURRENT_TIMESTAMP,"+
			" `ScrGame` TEXT,"+
			" `ScrMark` INTEGER);");
			
        // Query.sync wipes these rows and refills them from each server reply.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sys_global_score` ("+
			" `ScrDate` DATETIME DEFAULT CURRENT_TIMESTAMP,"+
			" `ScrGame` TEXT,"+
			" `ScrMark` INTEGER,"+
			" `ScrUser` TEXT);");
    }
     
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
