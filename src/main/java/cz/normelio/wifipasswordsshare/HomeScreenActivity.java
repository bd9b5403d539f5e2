/*
 * Home screen that lists the scanned networks with their states and switches the Dispatcher
 * service between scanning modes. It publishes itself and the resources through ActivityHelper
 * statics and starts Synchronizer. On each resume it starts Dispatcher in foreground mode, and
 * pausing switches to background mode unless Exit was chosen. Tapping a network asks for a
 * password and hands it to NetworkConnector.
 */
package cz.normelio.wifipasswordsshare;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Main Activity: list of detected networks with their states.
 */
public class HomeScreenActivity extends ListActivity {

	/**
	 * Menu item ids, also clicked by number in the tests: 1 for settings, 3 for exit.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_MONITOR = 2;
	private static final int MENU_EXIT = 3;
	
	// set on exit, so that leaving the screen does not set the background task again
	private boolean exiting = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// NetworkDescriptor.toString reads ActivityHelper.resources, so it must be set before the
		// list adapter is first filled.
		ActivityHelper.homeScreenActivity = this;
		ActivityHelper.resources = getResources();
		
		startService(new Intent(this, Synchronizer.class));
		
		updateList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// scan in foreground mode, Dispatcher.onCreate sets ActivityHelper.dispatcher
		Intent intent = new Intent(this, Dispatcher.class);
		intent.putExtra("backgroundScan", false);
		// The started service may be created only later, so ActivityHelper.dispatcher can still be
		// null here and the check below skips the direct call.
		startService(intent);
		
		if (ActivityHelper.dispatcher != null){
			ActivityHelper.dispatcher.setForegroundTask();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (ActivityHelper.dispatcher != null && exiting == false){
			ActivityHelper.dispatcher.setBackgroundTask();
		}
	}
	
	// called on the main thread by the Dispatcher when the list or a state changes
	public void updateList(){
		
		ArrayList<NetworkDescriptor> networks = NetworkUtils.getNetworks();
		
		if (networks != null){
			// Before the first scan the list is null and the current adapter stays; each row shows
			// NetworkDescriptor.toString, the SSID and the state label.
			setListAdapter(new ArrayAdapter<NetworkDescriptor>(this, android.R.layout.simple_list_item_1, networks));
		}
	}
	
	// asks for the password of the selected network and tries it
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Kept in a static so that the dialog's listener, which runs later, acts on this network.
		ActivityHelper.selectedNetwork = (NetworkDescriptor) l.getItemAtPosition(position);
		
		final EditText passwordText = new EditText(this);
		
		new AlertDialog.Builder(this)
		.setTitle(ActivityHelper.selectedNetwork.getSSID())
		.setMessage(R.string.password)
		.setView(passwordText)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityHelper.selectedNetwork.setPassword(passwordText.getText().toString());
				NetworkConnector.getInstance().testNetwork(ActivityHelper.selectedNetwork);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, MENU_MONITOR, Menu.NONE, R.string.monitor);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_MONITOR:
			startActivity(new Intent(this, MonitorActivity.class));
			return true;
		case MENU_EXIT:
			// stop scanning tasks
			if (ActivityHelper.dispatcher != null){
				ActivityHelper.dispatcher.cancelTasks();
				ActivityHelper.dispatcher.unregisterReceivers();
			}
			// Set before finish, because onPause still follows finish and would otherwise put the
			// background task back after cancelTasks.
			exiting = true;
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
