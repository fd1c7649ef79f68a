/*
 * Stands in for the reader vendor's sample user database (no registry serves it): the people
 * enrolled on the terminal, with their card details and fingerprint template, in the app's
 * SQLite database LDDATA.db, found by name.
 */
package com.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android_serialport_api.sample.IDCard;

public class FingerDatabase {
	private final SQLiteDatabase db;

	public FingerDatabase(Activity activity) {
		db = activity.openOrCreateDatabase("LDDATA.db", Activity.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS user (name TEXT PRIMARY KEY, sex TEXT, nation TEXT, birthday TEXT, address TEXT,"
				+ " idcardno TEXT, grantdept TEXT, lifebegin TEXT, lifeend TEXT, fp TEXT, finger TEXT)");
	}

	public int DB_Add_user(String fp, String finger, String lifeend, String lifebegin, String grantdept, String idcardno,
			String address, String birthday, String nation, String sex, String name) {
		ContentValues v = new ContentValues();
		String[] keys = { "fp", "finger", "lifeend", "lifebegin", "grantdept", "idcardno", "address", "birthday", "nation", "sex", "name" };
		String[] values = { fp, finger, lifeend, lifebegin, grantdept, idcardno, address, birthday, nation, sex, name };
		for (int i = 0; i < keys.length; i++)
			v.put(keys[i], values[i]);
		return db.insertWithOnConflict("user", null, v, SQLiteDatabase.CONFLICT_REPLACE) == -1 ? 0 : 1;
	}

	public boolean DB_Find_User(String name) {
		Cursor c = db.rawQuery("SELECT 1 FROM user WHERE name = ?", new String[] { name });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public boolean DB_Dll_User(String name) {
		return db.delete("user", "name = ?", new String[] { name }) > 0;
	}

	public boolean DB_DLLALL_User() {
		db.delete("user", null, null);
		return true;
	}

	/** Fills the card with the details of the person of its name. */
	public void DB_Get_User(IDCard card) {
		Cursor c = db.rawQuery("SELECT sex, nation, birthday, address, idcardno, grantdept, lifebegin, lifeend, fp FROM user WHERE name = ?",
				new String[] { card.name });
		try {
			if (c.moveToFirst()) {
				card.sex = c.getString(0);
				card.nation = c.getString(1);
				card.birthday = c.getString(2);
				card.address = c.getString(3);
				card.idcardno = c.getString(4);
				card.grantdept = c.getString(5);
				card.lifebegin = c.getString(6);
				card.lifeend = c.getString(7);
				card.fingerprint = c.getString(8);
			}
		} finally {
			c.close();
		}
	}
}
