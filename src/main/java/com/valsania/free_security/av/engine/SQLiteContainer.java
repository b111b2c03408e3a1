/*
 * Looks up signatures in an SQLite database opened read-write from a file path. find runs three
 * queries. The checksum selects a packed meta value, whose two fields index the name and category
 * tables, and the result is written into the definition as category.name.
 */
package com.valsania.free_security.av.engine;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class SQLiteContainer implements IDatabaseContainer {

	// Members
	private SQLiteDatabase db;

	// Constructor
	public SQLiteContainer(String dbFilePath) {
		this.db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	// Methods

	@Override
	public void add(VirusDefinition def) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean find(VirusDefinition def) {

		// Step 1. Get row id and categoryId from malware_signatures
		Cursor cursor = db.rawQuery("select meta from malware_signatures where signature=?", new String[] { Long.toString(def.crc64) });
		// The signature column is compared with the checksum's signed decimal text, and only the
		// first matching row is used.
		int categoryId;
		int rowId;
		int meta;
		if (cursor.moveToNext()) {
			meta = cursor.getInt(0);
			// meta packs the name id in the low 26 bits and the category id in the top 6. For meta
			// = (3 << 26) | 42, rowId is 42 and categoryId is 3.
			rowId = 0x03FFFFFF & meta; // Get the lower 26 bits
			categoryId = meta >>> (32 - 6);
		} else {
			cursor.close();
			return false;
		}
		cursor.close();

		// Step 2. Get virus name from malware_names
		String name = "?";
		// A missing name or category row leaves "?" in its place, so a hit still returns true,
		// e.g. as ?.Name.
		cursor = db.rawQuery("select name from malware_names where id=?", new String[] { Integer.toString(rowId) });
		if (cursor.moveToNext()) {
			name = cursor.getString(0);
		}
		cursor.close();

		// Step 3. Get category from malware_categories
		String category = "?";
		cursor = db.rawQuery("select name from malware_categories where id=?", new String[] { Integer.toString(categoryId) });
		if (cursor.moveToNext()) {
			category = cursor.getString(0);
		}
		cursor.close();
		// Step 4. Construct result
		def.name = String.format("%s.%s", category, name);
		return true;
	}

	@Override
	public int getCount() {
		SQLiteStatement statement = db.compileStatement("select count(*) from malware_signatures");
		try {
			// The count is narrowed from long to int.
			return (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}

	@Override
	public int getVersion() {
		// Returns the user_version field stored in the opened SQLite file.
		return db.getVersion();
	}
}
