/*
 * Single SQLite store of networks keyed by BSSID, holding SSID, key type and password. Saving
 * overwrites the row for that BSSID. Password lookups feed new scan results, and the full list
 * feeds the monitor screen and the share exchange.
 */
package cz.normelio.wifipasswordsshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Networks with a working password, one row per BSSID.
 */
public class SQLDatabaseUtils extends SQLiteOpenHelper {

	/**
	 * Package-visible so tests can close it and reset it between runs.
	 */
	static SQLDatabaseUtils instance;
	
	
	private SQLDatabaseUtils(Context context){
		super(context, "networks.db", null, 1);
	}
	
	// one per app
	public static synchronized SQLDatabaseUtils getInstance(Context context){
		
		if (instance == null){
			// The application context is kept rather than the caller's, so the singleton does not
			// hold on to an activity.
			instance = new SQLDatabaseUtils(context.getApplicationContext());
		}
		
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL("CREATE TABLE networks (bssid TEXT PRIMARY KEY, ssid TEXT, key_type INTEGER, password TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
	
	// stores the network or replaces the one with the same BSSID
	public void saveNetwork(NetworkDescriptor network){
		
		ContentValues values = new ContentValues();
		values.put("bssid", network.getBSSID());
		values.put("ssid", network.getSSID());
		values.put("key_type", network.getKeyType());
		values.put("password", network.getPassword());
		
		// With bssid as primary key, CONFLICT_REPLACE leaves one row per BSSID, holding the values
		// saved last.
		getWritableDatabase().insertWithOnConflict("networks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	// saved password of the BSSID, null if none
	public String getPassword(String BSSID){
		
		Cursor cursor = getReadableDatabase().rawQuery("SELECT password FROM networks WHERE bssid = ?", new String[] {BSSID});
		
		try {
			// Gives null when no row matches, and also when the stored password itself is null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
	
	public ArrayList<NetworkDescriptor> getNetworks(){
		
		ArrayList<NetworkDescriptor> networks = new ArrayList<NetworkDescriptor>();
		
		Cursor cursor = getReadableDatabase().rawQuery("SELECT ssid, bssid, key_type, password FROM networks ORDER BY ssid", null);
		
		while (cursor.moveToNext()){
			networks.add(new NetworkDescriptor(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
		}
		cursor.close();
		
		return networks;
	}
}
