/*
 * Keeps shared game data in a SQLite table meant to hold one row, keyed by the fixed id 15, with
 * two text columns and a long timestamp. insertContact acts as an upsert: it counts rows and
 * either inserts or updates the id-15 row. updateContact only updates, and getData and
 * deleteContact address rows by the id passed in.
 */
package in.mellavo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

	   public static final String DATABASE_NAME = "PSShareData.db";
	   public static final String CONTACTS_TABLE_NAME = "sharedData";
	   public static final String CONTACTS_COLUMN_ID = "id";
	   public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
	   public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";
	   public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";

	   private HashMap spareMap;

	   public DBHelper(Context context)
	   {
	      // Schema version 1 is passed here; raising it runs onUpgrade, which drops and recreates
	      // the table, so stored data is lost.
	      super(context, DATABASE_NAME , null, 1);
	   }

	   @Override
	   public void onCreate(SQLiteDatabase db) {
	      // The id column is not declared unique, so uniqueness rests on callers going through
	      // insertContact.
	      db.execSQL(
	      "create table sharedData (id int, allGamesData text,dqData text,lastUpdate int8)"
	      );
	   }

	   @Override
	   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	      db.execSQL("DROP TABLE IF EXISTS sharedData");
	      onCreate(db);
	   }

	   /**
	    * The return value is always true, whatever insert or update reports.
	    */
	   public boolean insertContact  (  String allGamesData , String dqData,long lastUpdate)
	   {

		 Log.i("WordPlanet", "this is sql insert");
	      SQLiteDatabase db = this.getWritableDatabase();
	      ContentValues contentValues = new ContentValues();

	      contentValues.put("id", 15);
	      contentValues.put("allGamesData", allGamesData);
	      contentValues.put("dqData", dqData);
	      contentValues.put("lastUpdate", lastUpdate);


	      // The empty check counts every row, not only id 15: on the first call 0 rows means
	      // insert, and after that 1 row means the update below.
	      if (numberOfRows() == 0) {
	    	  db.insert(CONTACTS_TABLE_NAME, null, contentValues);
	      }else {
	    	  db.update(CONTACTS_TABLE_NAME, contentValues, CONTACTS_COLUMN_ID+" = ? ", new String[] {Integer.toString(15) } );
	      }

	      return true;
	   }

	   /**
	    * The returned cursor belongs to the caller, who must close it; getData(15) reads the row
	    * written by insertContact.
	    */
	   public Cursor getData(int id)
	   {
	      SQLiteDatabase db = this.getReadableDatabase();
	      return db.rawQuery( "select * from sharedData where id="+Integer.toString(id), null );
	   }


	   /**
	    * Unlike insertContact, this never inserts, so on an empty table no row is written, yet it
	    * still returns true.
	    */
	   public boolean updateContact  (  String allGamesData , String dqData,long lastUpdate)
		{

		      SQLiteDatabase db = this.getWritableDatabase();
		      ContentValues contentValues = new ContentValues();

		      contentValues.put("id", 15);
		      contentValues.put("allGamesData", allGamesData);
		      contentValues.put("dqData", dqData);
		      contentValues.put("lastUpdate", lastUpdate);

		      db.update(CONTACTS_TABLE_NAME, contentValues, CONTACTS_COLUMN_ID+" = ? ", new String[] {Integer.toString(15) } );


		      return true;
		   }


	   public int numberOfRows(){
	      SQLiteDatabase db = this.getReadableDatabase();
	      return (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
	   }

	   /**
	    * Returns how many rows matched the id and were deleted, for example 1 after one
	    * insertContact followed by deleteContact(15).
	    */
	   public Integer deleteContact (Integer id)
	   {
	      SQLiteDatabase db = this.getWritableDatabase();
	      return db.delete(CONTACTS_TABLE_NAME,
	      "id = ? ",
	      new String[] { Integer.toString(id) });
	   }
}
