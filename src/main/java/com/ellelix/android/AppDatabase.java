/*
 * Wraps a SQLite database that holds IP-range country lookups, port names, cached audit JSON per
 * package and per-package local data; the database is copied from the bundled asset when absent.
 * The constructor copies the file, opens the helper and adds the settings column if it is missing.
 * Each public method is synchronized, opens the database through the helper and closes it before
 * returning, except the two cursor getters. Writes to app_local and app_cache use
 * update-then-insert inside one transaction.
 */
package com.ellelix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ellelix.android.packages.PackageSummary;

/** SQLite database for incidental data and permission audit results caching
 * 
 * 
 * The app_cache table stores the full result for each package as JSON.
 * app_local stores per-package local data (hash, version, settings).
 *  
 *
 */
public class AppDatabase {

	Context context;
	DatabaseHelper helper;
	final String TAG = "Database";
	
	/**
	 * Field initializers run before this body, so databaseName is already set even though it is
	 * declared below. Any failure here is only logged, which leaves helper null for later calls.
	 */
	public AppDatabase(Context context) {
		this.context = context;		
		
		try {
			if(!context.getDatabasePath(databaseName).exists())
				copyDatabaseFromAssets();
		
			helper = new DatabaseHelper(this, databaseName);
			ensureSettingsColumn();
		} catch (Exception e) {
			Log.e(TAG, "Couldn't access local database");
			e.printStackTrace();
		}
	}

	final String databaseName = "privacyapp";
	final int version = 1;
	
	final String upgradeSql = "ALTER TABLE app_local ADD COLUMN settings text;";
	
	
	private void ensureSettingsColumn() {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("PRAGMA table_info('app_local');", null);
		
        boolean foundColumn = false;
        while (c.moveToNext()) {    	  
        	int nameIndex = c.getColumnIndex("name");
        
            String columnName = c.getString(nameIndex);

            if (columnName.equalsIgnoreCase("settings")) {
            	foundColumn = true;
            	break;
            }
        }
        c.close();
        
        if (foundColumn) {
        	db.close();
        	return;
        }
        
        try {
        	db.beginTransaction();
        	db.execSQL(upgradeSql);
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        	// upgrade failure is ignored
		} finally {
        	db.endTransaction();
        	db.close();
        }
	}
	
	
	
	/**
	 * Streams the asset privacyapp.db into the app's database path in 64 KiB chunks, creating the
	 * parent directories first. Returns false on an IOException; the constructor ignores the
	 * result.
	 */
	private boolean copyDatabaseFromAssets() {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = context.getAssets().open(databaseName + ".db");
						
			File f = context.getDatabasePath(databaseName);
			File dir = new File(f.getParent());
			dir.mkdirs();
			
			output = new FileOutputStream(f);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) 
                output.write(buffer, 0, read);            
				
			input.close();
			output.close();
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
        } finally {
        	try {
        		if (input != null)
        			input.close();
        		if (output != null)
        			output.close();
			} catch (IOException e) {
				e.printStackTrace();        			
			}   
        }
		return true;
	}

	
	
	
	public synchronized String getCountryName(long ip) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selection = "ip_from <= ? AND ip_to >= ?";
        Cursor c = db.query("ip_origin", 
        		new String[] {"country_name"},
        		selection, 
        		new String[] {Long.toString(ip), Long.toString(ip)}, 
        		null, 
        		null, 
        		null);
        
       
        String countryName = null;
        
        if (c.moveToFirst()) {
        	countryName = c.getString(c.getColumnIndex("country_name"));
        	if (countryName.equals("-"))
        		countryName = null;
        }
        
        c.close();
        db.close();
        return countryName;
	}
	
	
	/**
	 * Only the first three characters of protocol are matched, so tcp6 and udp6 use the tcp and
	 * udp rows; a protocol shorter than three characters throws.
	 */
	public synchronized String getPortName(String protocol, int port) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selection = "port = ? AND protocol = ?";
        Cursor c = db.query("ports", 
        		new String[] {"name"},
        		selection, 
        		new String[] {Integer.toString(port), protocol.substring(0, 3)}, 
        		null, 
        		null, 
        		null);
        
        String portName = null;
        
        if (c.moveToFirst())
        	portName = c.getString(c.getColumnIndex("name"));
        
        c.close();
        db.close();
        return portName;
	}

    /** Retrieves the cached audit results from database 
     */
    public synchronized JSONArray getCachedResults() throws JSONException {
    	// Each row holds one package's result as a JSON object string; a row that doesn't parse
    	// throws JSONException out of this method.
    	SQLiteDatabase db = helper.getReadableDatabase();
    	
    	JSONArray result = new JSONArray();
    	    	        
        Cursor c = db.query("app_cache", 
        		new String[] {"result"},
        		null, null, null, null, null);
        
        while(c.moveToNext()) {
        	String jsonRepresentation = c.getString(0);
        	JSONObject jsonEntry = new JSONObject(jsonRepresentation);
        	result.put(jsonEntry);
        }

        c.close();
        db.close();
        
        return result;
    }
    
    
	/** Writes application information to database. Application packages are identified by
	 * their package name only. */
	public synchronized void saveAppLocal(String packageName, ContentValues values) {
		
		// Update the row matching packageName, and only if none matched, insert with package_name
		// added to the caller's ContentValues. An exception skips setTransactionSuccessful, so
		// endTransaction rolls the write back.
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			int affected = db.update("app_local", 
					values, 
					"package_name = ?", 
					new String[] {packageName} );
			if (affected == 0) {
				values.put("package_name", packageName);
				db.insert("app_local", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Couldn't write to app local data");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

    /** Writes application information to database. Application packages are identified by
     * their package name only. */
    public synchronized void saveAppInfos(List appInfos) {

        // All packages are written in one transaction, so one failure rolls back the whole list.
        // Elements must be PackageSummary, or the cast in the loop throws and everything is rolled
        // back.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();

            for (PackageSummary summary : (List<PackageSummary>) appInfos) {
                // Cleared on each pass because an insert adds package_name, which the next
                // package's update must not carry.
                values.clear();
                values.put("hash", summary.fileHash);
                values.put("version", summary.versionCode);

                int affected = db.update("app_local",
                        values,
                        "package_name = ?",
                        new String[] { summary.packageName });
                if (affected == 0) {
                    values.put("package_name", summary.packageName);
                    db.insert("app_local", null, values);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Couldn't write to app local data");
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    
    /** Writes the application permission check results into database cache  */
	public synchronized void cacheResults(JSONArray results) {
		
		// Each element must be a JSON object with package_name; the whole object string is stored
		// under that key, replacing any earlier result. A missing key throws and rolls back the
		// entire batch.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			db.beginTransaction();
	
			int affected;
			int i = 0;
			int resultCount = results.length();
			
			while (i < resultCount) {
				JSONObject result = results.getJSONObject(i);
				String resultStr = result.toString();

				String application = result.getString("package_name");
				
				values.clear();
				values.put("result", resultStr);
				affected = db.update("app_cache", 
						values, 
						"package_name = ?", 
						new String[] {application} );
				if (affected == 0) {
					values.put("package_name", application);
					db.insert("app_cache", null, values);
				}
				i++;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Couldn't cache query results");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}						
	}
	
	
	/**
	 * A missing row, empty hash, or different version passes; otherwise it returns
	 * whether the stored hash equals fileHash.
	 */
	public synchronized boolean passesHashCheck(PackageSummary info) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("app_local", 
				new String[] {"hash", "version"},
				"package_name = ?", 
				new String[] {info.packageName}, 
				null, 
				null,
				null);
		// For example, a stored row with version 5 and hash ab passes a version 6 package whatever
		// its hash, and passes a version 5 package only if fileHash is ab.
		int version = -1;
		String hash = "";
		try {
			// With no row the getters throw, and the catch leaves hash empty so the package
			// passes.
			c.moveToFirst();
			version = c.getInt(c.getColumnIndex("version"));
			hash = c.getString(c.getColumnIndex("hash"));
		} catch (Exception e) {		
			hash = "";
		} finally {
			c.close();
			db.close();
		}
		if (hash == null ||
			hash.length() == 0)
			return true;
		
		if (info.versionCode != version)
			return true;

		return hash.equals(info.fileHash);  
	}
	
	/** Returns cursor for a table storing application local information. */
    public synchronized Cursor getAppLocalCursor() {
    	// The database stays open because the returned cursor reads from it; the caller must close
    	// the cursor.
    	SQLiteDatabase db = helper.getReadableDatabase();
    	return db.query("app_local", null, null, null, null, null, null);
    }

	/**
	 * Works like getAppLocalCursor, but on the app_defended table.
	 */
	public synchronized Cursor getAppDefendedCursor() {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query("app_defended", null, null, null, null, null, null);
    }

}
