package com.ellelix.android;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that AppDatabase copies from the assets; that file already holds the schema
 * and reference data at the current version, so there is nothing to create or upgrade here.
 */
class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(AppDatabase owner, String name) {
		// Null selects the default cursor factory; owner.version is compared with the file's
		// stored version when the database is first opened.
		super(owner.context, name, null, owner.version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
