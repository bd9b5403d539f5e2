/*
 * Background service that exchanges the saved networks with the share server.
 * setSynchronizationTask reads the server address from the preferences on every call and starts an
 * AsyncTask. The task posts all database rows, saves each row of the reply, then refreshes the
 * monitor screen on the main thread if it is open. The service registers itself in ActivityHelper
 * on create and clears it on destroy.
 */
package cz.normelio.wifipasswordsshare;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares the saved passwords with the share server and saves those the server knows.
 * The exchange is one POST: a network a line, "BSSID\tSSID\tkey type\tpassword", in both directions.
 */
public class Synchronizer extends Service {

	@Override
	public void onCreate() {
		ActivityHelper.synchronizer = this;
	}
	
	@Override
	public void onDestroy(){
		ActivityHelper.synchronizer = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
	
	public void setSynchronizationTask(){
		
		String serverURL = PreferenceManager.getDefaultSharedPreferences(this).getString("share_server", "http://localhost:8080/share");
		new SynchronizationTask().execute(serverURL);
	}
	
	private class SynchronizationTask extends AsyncTask<String, Void, Void>{
		
		protected Void doInBackground(String... serverURL) {
			
			SQLDatabaseUtils database = SQLDatabaseUtils.getInstance(getApplicationContext());
			HttpURLConnection urlConnection = null;
			
			try {
				
				Log.d("FreeWifiAutoconnect", "Starting synchronization...");
				
				StringBuilder request = new StringBuilder();
				for (NetworkDescriptor network : database.getNetworks()){
					request.append(network.getBSSID()).append('\t').append(network.getSSID()).append('\t')
						.append(network.getKeyType()).append('\t').append(network.getPassword()).append('\n');
				}
				
				// Connecting and reading each wait at most 10 seconds. Any exception, including a
				// reply line with too few fields, ends the exchange with a log entry only, and
				// rows saved before it stay saved.
				urlConnection = (HttpURLConnection) new URL(serverURL[0]).openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setDoOutput(true);
				
				OutputStream output = urlConnection.getOutputStream();
				output.write(request.toString().getBytes("UTF-8"));
				output.close();
				
				// save every network the server knows
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null){
					// The limit of 4 keeps tabs inside the password. Fields arrive as BSSID, SSID,
					// key type, password, so "B\tS\t2\tp" saves SSID S under BSSID B.
					String[] fields = line.split("\t", 4);
					database.saveNetwork(new NetworkDescriptor(fields[1], fields[0], Integer.parseInt(fields[2]), fields[3]));
				}
				reader.close();
				
			} catch (Exception e) {
				Log.d("FreeWifiAutoconnect", "Synchronization failed! Reason: "+e.getMessage());
			} finally {
				if (urlConnection != null){
					urlConnection.disconnect();
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			
			// show the new passwords in password monitor, if it is open
			if (ActivityHelper.monitorActivity != null){
				// Runs on the main thread, where the list adapter may be replaced.
				ActivityHelper.monitorActivity.updateList();
			}
		}
	}
}
