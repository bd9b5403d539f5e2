/*
 * Lists every network saved in the database as "SSID: password". It registers itself in
 * ActivityHelper while alive so the Synchronizer can refresh the list after an exchange.
 */
package cz.normelio.wifipasswordsshare;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Password monitor: networks saved in the database, SSID and password.
 */
public class MonitorActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityHelper.monitorActivity = this;
		updateList();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared here so the Synchronizer's null check skips a destroyed screen.
		ActivityHelper.monitorActivity = null;
		super.onDestroy();
	}
	
	public void updateList(){
		
		ArrayList<String> items = new ArrayList<String>();
		
		for (NetworkDescriptor network : SQLDatabaseUtils.getInstance(this).getNetworks()){
			items.add(network.getSSID() + ": " + network.getPassword());
		}
		
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}
}
