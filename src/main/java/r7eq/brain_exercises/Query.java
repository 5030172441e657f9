/*
 * Reads and writes the DB tables for the bridge in MainActivity, packing rows into strings with ＠
 * between fields and ＄ before each record. open must come before any other method, since they all
 * use the database it stores in sql, and close releases it; MainActivity opens one Query per
 * bridge call. sys_user holds a single row, so user updates pass no WHERE clause. getUserData also
 * sets MainActivity's static language and volume.
 */
package r7eq.brain_exercises;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

class Query {
    private SQLiteDatabase sql;
    private DB db;
    Query(Context context) {
        db = new DB(context);
    }
	void open() throws SQLException {
        sql = db.getWritableDatabase();
    }
	void close() {
        db.close();
    }
	void setUserData(String UserData){
		// Expects type＠name＠country＠mobile＠email＄settings, as getUserData builds it, and the type
		// field is not stored. Fields that are missing fall back to empty or 0; for example,
		// 1＠x＄En＠0.5 stores settings En＠0.5, name x, country 0, and empty mobile and email.
		String[] sarray = UserData.split("＄");
		ContentValues values = new ContentValues();
		values.put("UsrSettings", sarray[1]);
		sarray = sarray[0].split("＠");
		try{values.put("UsrName", sarray[1]);}catch(Exception e){values.put("UsrName", "");}
		try{values.put("UsrCountry", Integer.parseInt(sarray[2]));}catch(Exception e){values.put("UsrCountry",0);}
		try{values.put("UsrMobile", sarray[3]);}catch(Exception e){values.put("UsrMobile", "");}
		try{values.put("UsrEMail", sarray[4]);}catch(Exception e){values.put("UsrEMail", "");}
		sql.update("sys_user", values,null,null);
	}
	/**
	 * The settings column holds language＠volume. The method returns
	 * type＠name＠country＠mobile＠email＄settings, or an empty string if any step throws, including
	 * settings that have no volume part.
	 */
	String getUserData(){
	  try(Cursor cursor = sql.rawQuery("SELECT * FROM `sys_user`", null)){
		cursor.moveToFirst();
		String[] UserData = cursor.getString(2).split("＠");
		MainActivity.myLang=UserData[0];
		MainActivity.myVolume=Float.parseFloat(UserData[1]);			
		return 	cursor.getString(1)+"＠"+
				cursor.getString(3)+"＠"+
				cursor.getString(4)+"＠"+
				cursor.getString(5)+"＠"+
				cursor.getString(6)+"＄"+
				cursor.getString(2);//Include Setting
		}catch(Exception e){return "";}
	}
	/**
	 * Returns the stored UsrID, or "0" if the read fails.
	 */
	String getUserID(){
	  try(Cursor cursor = sql.rawQuery("SELECT * FROM `sys_user`", null)){
		cursor.moveToFirst();			
		return 	cursor.getString(0);
	  }catch(Exception e){return "0";}
	}
	String getMaxScores(){
	  StringBuilder result = new StringBuilder();
	  // SQLite takes the bare columns of a MAX query from the row that holds the maximum, so each
	  // record gives that best row's date and game plus the maximum from column 3.
	  try(Cursor cursor = sql.rawQuery("SELECT *,MAX(`ScrMark`) FROM `sys_score` GROUP BY `ScrGame` ORDER BY `ScrGame`,`ScrMark` DESC", null)){
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
		  result.append("＄");
		  result.append(cursor.getString(0));
		  result.append("＠");
		  result.append(cursor.getString(1));
		  result.append("＠");
		  result.append(cursor.getString(3));
		  cursor.moveToNext();
        }
	  }catch(Exception e){}
	  return result.toString();
	}
	String getScores(){
	  StringBuilder result = new StringBuilder();
	  // Gives one record per score, grouped by game with the highest marks first and, among equal
	  // marks, the newest first.
	  try(Cursor cursor = sql.rawQuery("SELECT * FROM `sys_score` ORDER BY `ScrGame`,`ScrMark` DESC,`ScrDate` DESC", null)){
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
		  result.append("＄");
		  result.append(cursor.getString(0));
		  result.append("＠");
		  result.append(cursor.getString(1));
		  result.append("＠");
		  result.append(cursor.getString(2));
		  cursor.moveToNext();
        }
		}catch(Exception e){}
	  return result.toString();
	}
	String getGlobalScores(){
	  StringBuilder result = new StringBuilder();
	  // Each record has four fields, with ScrUser last.
	  try(Cursor cursor = sql.rawQuery("SELECT * FROM `sys_global_score`", null)){
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
		  result.append("＄");
		  result.append(cursor.getString(0));
		  result.append("＠");
		  result.append(cursor.getString(1));
		  result.append("＠");
		  result.append(cursor.getString(2));
		  result.append("＠");
		  result.append(cursor.getString(3));
		  cursor.moveToNext();
        }
		}catch(Exception e){}
	  return result.toString();
	}
	void point(String App){
	  ContentValues values = new ContentValues();
	  values.put("ScrGame",App);
	  // LIKE treats the game name as a pattern that ignores ASCII case. With no row, reading the
	  // first row throws and the catch inserts a new row with mark 1; otherwise every matching row
	  // gets the first row's mark plus one.
	  try(Cursor cursor = sql.rawQuery("SELECT * FROM `sys_score` WHERE `ScrGame` LIKE ?", new String[]{App})){
		cursor.moveToFirst();
        values.put("ScrMark",Integer.valueOf(cursor.getString(2))+1); //ScrMark
		sql.update("sys_score",values,"`ScrGame` LIKE ?",new String[]{App});
    }catch(Exception e){
		values.put("ScrMark",1);
		sql.insert("sys_score", null, values);
    }
	}
    /**
     * Always appends a new row, so earlier marks for the same game are kept.
     */
    public void setScore(String ScrGame,Integer ScrMark) {
		ContentValues values = new ContentValues();
		values.put("ScrGame",ScrGame);
        values.put("ScrMark",ScrMark);
        sql.insert("sys_score", null, values);
    }
	void sync(String CoreCall){
	  ContentValues values = new ContentValues();
	  // The reply is id＄type＄date＠game＠mark＠user＄…; for example, 7＄{demo}＄d＠g＠5＠u sets UsrID 7 and
	  // UsrType -1 and leaves one global row with mark 5. {full} gives 1, and anything other than
	  // the two tags gives 0.
	  String[] Data = CoreCall.split("＄");
	  values.put("UsrID", Data[0]);
	  values.put("UsrType", Data[1].equals("{full}")?1:Data[1].equals("{demo}")?-1:0);
	  sql.update("sys_user", values,null,null);
	  // Clearing first makes the table hold only the latest reply, and a record without a user
	  // field gets an empty ScrUser.
	  sql.execSQL("DELETE FROM `sys_global_score`");
	  for(int i=2; i<Data.length; i++){
		String[] sarray = Data[i].split("＠");
		values.clear();
		values.put("ScrDate", sarray[0]);
		values.put("ScrGame", sarray[1]);
		values.put("ScrMark", Integer.parseInt(sarray[2]));
		try{values.put("ScrUser", sarray[3]);}catch(Exception e){values.put("ScrUser", "");}
		sql.insert("sys_global_score", null, values);
	  }
	}
}
