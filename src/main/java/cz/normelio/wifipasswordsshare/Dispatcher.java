package cz.normelio.wifipasswordsshare;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher extends Service{

	private Timer watchdogTimer;
	private WifiStateReceiver wifiStateReceiver;
	private WifiReceiver wifiResultsReceiver;
	private WifiConnectionReceiver wifiConnectionReceiver;
	private WifiManager wifiManager;
	private ConnectivityManager conManager;
	private AlarmManager alarmManager;
	private NetworkDescriptor activeNetwork;
	private NetworkDescriptor lastActiveNetwork;
	private SupplicantState lastSupplicantState;
	private NotificationManager notificationManager;
	private HashMap<String, Integer> failedNetworks;
	SharedPreferences settings;
	private boolean systemWiFiState;
	
	// watchdog timer timing, used to search for last connected network every "watchdogTiming" milliseconds
	private int watchdogTiming = 15000;
	
	// if notifications as shown for connected networks
	private boolean showNotifications = true;
	
	// scanning interval in case of background scanning in foreground mode (screen on )
	private int foregroundTiming = 1000 * 10;
	
	// scanning interval in case of background scanning in background mode (screen off )
	private int backgroundTiming = 60000 * 5;
	
	// if we can do background scanning at all
	// used in case of turning screen on again after turning it off for long period of time
	// if user turns off background scanning by checkbox in settings, then it will get to false
	// that will mean than no scanning will be done in background
	private boolean backgroundScanning = true;
	
	// if we should power up wifi automatically when scanning is needed
	// usefull in case when you dont care about energy usage tha much and you prefer auto AP connection
	private boolean enableWifi = false;
	
	// state about if we are currently testing some connection
	// we should not start other test in that case
	private boolean connectivityTestRunning = false;
	
	private String testURL = "http://clients3.google.com/generate_204";
	
	
	@Override
	public void onCreate() {
	    
		// Set before anything else so receivers and NetworkUtils.refreshNetworks can reach this
		// instance through ActivityHelper.
		ActivityHelper.dispatcher = this;
		
		// get access and read settings
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting holds minutes as a string. The default "5" gives 5 * 60 * 1000 = 300000 ms.
		// A non-numeric value throws NumberFormatException.
		backgroundTiming = Integer.valueOf(settings.getString("scanning_interval", "5")) * 60 * 1000;
		showNotifications = settings.getBoolean("show_notifications", true);
		backgroundScanning = settings.getBoolean("background_scanning", true);
		enableWifi = settings.getBoolean("enable_wifi", false);
		testURL = settings.getString("test_url", testURL);
		
		// acquire system services
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// the initial wifi state is needed later to return wifi into it (or not)
		// it is stored only if wifi is not connected (or connecting)
		if (conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() == false){
			
			// saving its state
			SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("system_wifi_enabled", wifiManager.isWifiEnabled());
	        editor.apply();
		}
		
		// prepare shared variable
		ActivityHelper.wifiManager = wifiManager;
		
		// prepare shared list of failed networks to connect (to same wifi spot)
		failedNetworks = new HashMap<String, Integer>();
	  
		// run watch dog to search for last connected network every "watchdogTiming" milliseconds
		setWatchdogTask();
	}
	 

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d("FreeWifiAutoconnect", "Starting dispatcher...");
		
		// we can define here if the intent mean that phone is woken and app is running in turned off screen mode
		// in that case, we will want to return wifi into system state
		boolean backgroundScan = intent.getBooleanExtra("backgroundScan", true);
		
		// Falls back to the current adapter state when onCreate never stored one, i.e. when Wi-Fi
		// was connected at creation.
		systemWiFiState = settings.getBoolean("system_wifi_enabled", wifiManager.isWifiEnabled());
		
	    // set our receivers to get intent when network scan is completed
		// and to get intent when supplicant status changed
		registerReceivers();
	    
	    // we need also scan networks automatically regardless to "watchdogTimer" variable value
		rescan(backgroundScan);
		
		// If the process is killed, the service is not recreated on its own; the next alarm intent
		// starts it again.
		return START_NOT_STICKY;
    }	
	
	/**
	 * Each field is nulled after unregistering, so a second call does not unregister the same
	 * receiver twice, which would throw.
	 */
	public void unregisterReceivers(){
		
		if (wifiResultsReceiver != null){
			unregisterReceiver(wifiResultsReceiver);
			wifiResultsReceiver = null;
		}
		
		if (wifiStateReceiver != null){
			unregisterReceiver(wifiStateReceiver);
			wifiStateReceiver = null;
		}
		
		if (wifiConnectionReceiver != null){
			unregisterReceiver(wifiConnectionReceiver);
			wifiConnectionReceiver = null;
		}
	}
	
	
	public void registerReceivers(){
		
		// broadcast receiver for supplicant state change
		// to know about authentication error present
		if (wifiStateReceiver == null){
			wifiStateReceiver = new WifiStateReceiver();
			registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		}
		
		// broadcast receiver for supplicant connection state change
		if (wifiConnectionReceiver == null){
			wifiConnectionReceiver = new WifiConnectionReceiver();
			registerReceiver(wifiConnectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			
		}

		// broadcast receiver for network list scan
		// to know about network scan result present
		if (wifiResultsReceiver == null){
			
			wifiResultsReceiver = new WifiReceiver();
			registerReceiver(wifiResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		
		
	}
	
    /**
     * A cancelled Timer cannot be rescheduled, so a new Timer is created on every call. The first
     * check runs at once.
     */
    public void setWatchdogTask() {
        
    	Log.d("FreeWifiAutoconnect", "Setting watchdog...");
        
        if (watchdogTimer != null){
        	// terminating the last active timer in purpose to be sure that there is a one active timer only
        	watchdogTimer.cancel();
        }
        
        TimerTask watchdogTask = new TimerTask() {
            public void run() {
                
            	// the check runs on the main thread, as the receivers do
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
            		public void run() {
            			watchdogCheck();
            		}
            	});
            	
            }
        };
    
        // nase watchdog entity
        watchdogTimer = new Timer();
	
        // schedule our watchdog (run watchdog after 0ms and set watchdog to run again after "watchdogTiming" milliseconds)
        watchdogTimer.schedule(watchdogTask, 0, watchdogTiming);
	}
    
    
    public void setForegroundTask() {
    	
        Intent intent = new Intent(this, Dispatcher.class);
        intent.putExtra("backgroundScan", false);
       
        // Same component and request code 0 as setBackgroundTask, so each method replaces the
        // other's repeating alarm. This one first fires immediately, then every 10 s.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Log.d("FreeWifiAutoconnect", "Going to foreground...");
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), foregroundTiming, pendingIntent);
    }
    
    
    public void setBackgroundTask() {
  
        Intent intent = new Intent(this, Dispatcher.class);
        intent.putExtra("backgroundScan", true);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        if (backgroundScanning == true){
            Log.d("FreeWifiAutoconnect", "Going to background...");
            // The first run comes one interval from now, e.g. 5 minutes with the default setting.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backgroundTiming, backgroundTiming, pendingIntent);
        } else {
        	alarmManager.cancel(pendingIntent);
        }
        
        // Wi-Fi is returned to its stored state only when it is neither connected nor connecting,
        // so an established connection is not dropped.
        NetworkInfo mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // if wifi is not connected (or connecting), we return it into its system state
        if (mWifi.isConnectedOrConnecting() == false){
        	
        	// return wifi into its default state
        	wifiManager.setWifiEnabled(systemWiFiState);
        }
    }
    
    
    public void cancelTasks(){
    	
        if (watchdogTimer != null){
        	watchdogTimer.cancel();
        }
        
        if (alarmManager != null){
        	// The intent carries no extras, but extras are ignored when matching PendingIntents.
        	// This therefore cancels the alarm set by setForegroundTask or setBackgroundTask.
        	Intent intent = new Intent(this, Dispatcher.class);
        	PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        	alarmManager.cancel(pendingIntent);
        }
        
        if (notificationManager != null){
        	notificationManager.cancel(0);
        }
    }
    

	/**
	 * Posted by the watchdog Timer to the main thread. A test still active on two
	 * consecutive ticks is failed, so a test lasting at least 15 s (up to 30 s depending on phase)
	 * ends here.
	 */
	public void watchdogCheck() {
		
		// in a case that some connectivity test is running, we are not doing anything here
		if (connectivityTestRunning == false){
      		
			// so we have an active network which is now in state conencted for longer than "watchdogTiming"
			if (getActiveNetwork() != null && lastActiveNetwork != null){
				
				// and is the same as it was last time (when checking in last timer event)
				if (getActiveNetwork().equals(lastActiveNetwork)){
					
					Log.d("FreeWifiAutoConnect", "Watchdog terminating connection...");
					
					// it means that there was really no traffic - set it as failed
					setConnectionFailed(getActiveNetwork(), 6);
				}
			}
			
			// store last active network to make comparation next time
		    lastActiveNetwork = getActiveNetwork();
			
		}
	}
	
	
	/**
	 * Skips only when Wi-Fi is already connected and this is a background scan. The adapter is
	 * switched on for a foreground scan, or for a background scan when enableWifi is set.
	 */
	private void rescan(boolean backgroundScan){
		
		// get informations about wifi connection
		NetworkInfo mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// if we are already connected to some wifi AND we came here (to this method) in backgroud scan mode -> we will avoid doing anything
		if (!(mWifi.isConnected() && backgroundScan) ){
			
			// if it is allowed to enable wifi adapter of not
			if (enableWifi || !backgroundScan ){
				wifiManager.setWifiEnabled(true);
			}
			
			
			// start network scan when wifi is ON
			if (wifiManager.isWifiEnabled()){
				wifiManager.startScan();
			} else {
				// No scan is possible with the adapter off, so any connection notification is
				// removed.
				notificationManager.cancel(0);
			}
		}
	}
	

	private void checkQueue(){

		Log.d("FreeWifiAutoConnect", "Checking queue...");
				
		// checkQueue() is called after every scan or after setting conncetion failed
		// we can not test more than one network at the same time 
		if ((connectivityTestRunning == false) && (getActiveNetwork() == null)){

			// get informations about wifi connection
			NetworkInfo mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// If wifi is already connected or connecting we do not want to connect to another one
			if (mWifi.isConnectedOrConnecting() == false){

				// if we have some network in saved networks, we want to try to connect to them first
				// if no network was found in saved networks, false will be returned
				// if some network was found, its test is started and we do not need to do anything else
				if (enabledAvailableSavedNetwork() == false){

					// get latest list of detected access points
					ArrayList<NetworkDescriptor> networkList = NetworkUtils.getNetworks();

					// it means that it is not first run without network (wifi on / or scanning) so we can proceed
					if (networkList != null){

						// walk through list of available access points
						Iterator<NetworkDescriptor> networkIterator = networkList.iterator();
						while (networkIterator.hasNext()) {

							// try to get next test in queue
							NetworkDescriptor network = networkIterator.next();

							// to be sure that we will not test again network which was in queue in last iteration
							if (getFailCount(network.getBSSID()) < 1){

								// in case that we have network which requires password we should not test it without that password
								if (network.getKeyType() != NetworkDescriptor.OPEN && network.getPassword() == null){

									// to be sure we will not test it again
									incFailCount(network.getBSSID());
								} else {
									
									// start testing the network
									NetworkConnector.getInstance().testNetwork(network);
									
									// Stop after starting one test. The next checkQueue call comes
									// from a later scan or a failure.
									return;
								}
							}
						}

						// Reached only when no network in the list qualified for a test.
						Log.d("FreeWifiAutoConnect", "All available networks tested...");

						// It would be a good idea to return wifi into it's default state
						if (backgroundScanning == true){
							wifiManager.setWifiEnabled(systemWiFiState);
						}
					}


				}
			}
		}
	}

	
	/**
	 * An unknown BSSID counts as 0 failures.
	 */
	private int getFailCount(String BSSID){
		
		int failCount = 0;
		
		Integer networkFailCount = failedNetworks.get(BSSID);
		
		if (networkFailCount != null){
			failCount = networkFailCount;
		}

		return failCount;
	}
	
	
	private void incFailCount(String BSSID){
		
		Integer networkFailCount = failedNetworks.get(BSSID);
		
		// if we do not have network, this is its first failure
		if (networkFailCount == null){
			networkFailCount = 1;
		} else {
			networkFailCount = networkFailCount+1;
		}
		failedNetworks.put(BSSID, networkFailCount);
	}
	
	
	public boolean enabledAvailableSavedNetwork(){
		
		// get list of networks saved in the system
		List<WifiConfiguration> localConfiguredNetworks = wifiManager.getConfiguredNetworks();

		// getConfiguredNetworks can return null, for example while Wi-Fi is off. In that case
		// nothing is enabled and false is returned.
		if (localConfiguredNetworks != null){
			
			// conver system saved list of networks to localy simplified list. That way our thread does not work with inside system data.
			// We have copy here and it will not cause problem in "Concurrent Modification" that can happen and usualy does (system updates it in time data)
			localConfiguredNetworks = new CopyOnWriteArrayList<WifiConfiguration>(localConfiguredNetworks);

			// get list of detected networks to be able to test saved networks only when they are really present now
			ArrayList<NetworkDescriptor> detectedNetworks = NetworkUtils.getNetworks();
			List<NetworkDescriptor> networkList = detectedNetworks == null ? null : new CopyOnWriteArrayList<NetworkDescriptor> (detectedNetworks);

			if (localConfiguredNetworks != null && networkList != null){

				// for every detected network
				for (NetworkDescriptor detectedNet : networkList) {

					// to be sure that we will not test again network which was in queue in last iteration
					if (getFailCount(detectedNet.getBSSID()) < 1){
					
						//for every saved network
						Iterator<WifiConfiguration> connectedNetworkIterator = localConfiguredNetworks.iterator();
						while (connectedNetworkIterator.hasNext()) {
							WifiConfiguration savedNet = connectedNetworkIterator.next();
							
							// WifiConfiguration stores SSIDs in quotes. For example, a detected
							// Cafe must match "\"Cafe\"". The first detected network with a saved
							// match wins.
							if (("\""+detectedNet.getSSID()+"\"").equals(savedNet.SSID) ){
								
								Log.d("FreeWifiAutoConnect", "Enabling saved network: "+savedNet.SSID);
								NetworkConnector.getInstance().testSavedNetwork(savedNet.networkId, detectedNet);
								
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Always uses notification id 0, the same id every cancel(0) removes, so at most one
	 * connection notification is shown.
	 */
	private void showNotification(String SSID){

		// Creates an Intent for the Activity
		Intent intent = new Intent(this, HomeScreenActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification n  = new Notification.Builder(this)
		.setContentTitle("Free Wifi Autoconnect")
		.setContentText("Connected to SSID \""+ SSID +"\"")
		.setSmallIcon(R.drawable.notification)
		.setContentIntent(pIntent)
		.setAutoCancel(true)
		.getNotification();
		
		notificationManager.notify(0, n);
	}
	
	public void setActiveNetwork(NetworkDescriptor network){
		
		activeNetwork = network;
		
		if (ActivityHelper.homeScreenActivity != null){
			ActivityHelper.homeScreenActivity.updateList();
		}

		if (network == null){
			// in purpose to start to search for new Provider
			Log.d("FreeWifiAutoConnect", "Test stopped...");
		} else {
			// in purpose to stop to search for new Provider
			Log.d("FreeWifiAutoConnect", "Test started...");
		}
	}
	
	public NetworkDescriptor getActiveNetwork(){
		return activeNetwork;
	}
	
	
	public void testInternetAccessibility(NetworkDescriptor network){
		
		// set here on the main thread, so that a second connection broadcast does not start another test
		connectivityTestRunning = true;
		
		// create task and execute
		ConnectivityTestTask connectivityTestTask = new ConnectivityTestTask();
		connectivityTestTask.execute(network);

	}
	
	private class ConnectivityTestTask extends AsyncTask<NetworkDescriptor, Void, Boolean>{
		
		private NetworkDescriptor localActiveNetwork;
		
		/**
		 * Runs on a worker thread. The flag set by testInternetAccessibility is cleared in
		 * onPostExecute on the main thread.
		 */
		protected Boolean doInBackground(NetworkDescriptor... network) {
			
			boolean internetAccessible = false;

			localActiveNetwork = network[0];

			if (localActiveNetwork != null){

				HttpURLConnection urlConnection = null;
				
				try {
					
					Log.d("FreeWifiAutoconnect", "Starting connectivity test...");

					localActiveNetwork.setState(3); 
					
					// in order not to throw "can't execute in UI thread exception"
					StrictMode.ThreadPolicy requiredPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(requiredPolicy);
				
					URL url = new URL(testURL);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setInstanceFollowRedirects(false); // to make sure that request will handle redirection as an exception
					// Connect and read timeouts are 10 s each, so one test can take about 20 s
					// before failing.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setUseCaches (false);
					
					// run test
					urlConnection.getInputStream();
					
					// if answer 204 received
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT){
						internetAccessible = true;
					} else {
						internetAccessible = false;
					}
					
				} catch (Exception e) {
					Log.d("FreeWifiAutoconnect", "Conectivity test failed! Reason: "+e.getMessage());
				} finally {
					if(urlConnection != null){
						urlConnection.disconnect();
					}
					
				}
			}

		    return internetAccessible;
		}
		
		protected void onPostExecute(Boolean internetAccessible) {
			
			Log.d("FreeWifiAutoConnect", "Google accesible: "+internetAccessible);
			
			if (localActiveNetwork != null){
				
				if (internetAccessible == true){
					
					// Only networks that needed a password and have one are stored. Open networks
					// are never saved.
					if (localActiveNetwork.getKeyType() != NetworkDescriptor.OPEN && localActiveNetwork.getPassword() != null){
						// save network info to database
						SQLDatabaseUtils.getInstance(getApplicationContext()).saveNetwork(localActiveNetwork);
					}
					
					// if notifications enabled in properties, show notification that we have internet conectivity ready
					if (showNotifications == true)
					{
						showNotification(localActiveNetwork.getSSID());
					}
					
					// remove all networks that are currently in the queue:
					// because the user is connected --> we don't need them
					NetworkUtils.clearConnectedOrConnecting();
					
					localActiveNetwork.setState(2); 
					
					// On success the active network is cleared without counting a failure or
					// disconnecting.
					setActiveNetwork(null);

					if (ActivityHelper.synchronizer != null) {
						ActivityHelper.synchronizer.setSynchronizationTask();
					}
					
				} else {
					
					// This disconnects, counts a failure and moves on to the next network in the
					// queue.
					setConnectionFailed(localActiveNetwork, 4);
				}
			}
			
			connectivityTestRunning = false;
			
			Log.d("FreeWifiAutoconnect", "Ending connectivity test...");
			
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy(){
		
		Log.d("FreeWifiAutoconnect", "Stopping dispatcher...");
		
		unregisterReceivers();
		
		// Called even when the service is destroyed. It re-arms the background alarm (or cancels
		// it if background scanning is off) and restores the Wi-Fi state when Wi-Fi is not
		// connected.
		setBackgroundTask();
	}
	

	// resolves only first network in queue
	class WifiReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {
	
			NetworkUtils.refreshNetworks(wifiManager.getScanResults(), ActivityHelper.dispatcher);
			
			if (ActivityHelper.homeScreenActivity != null){
				ActivityHelper.homeScreenActivity.updateList();
			}
			
			checkQueue();
		}
	}
	

	class WifiConnectionReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {

			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);	   
				NetworkDescriptor localNetwork = getActiveNetwork();
				
				Log.d("FreeWifiAutoconnect", "Wifi connection state: "+networkInfo);
				
				String BSSID = wifiManager.getConnectionInfo().getBSSID();
				
				// after disconnecting, we will delete the notification of successfully logged in
				//otherwise the user might think that he is still connected even if he is not
				if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED)) {
					
					notificationManager.cancel(0);
					
					NetworkUtils.clearConnected();
				}
				
				// handle only events of the network being tested
				if (BSSID != null && localNetwork != null && BSSID.equals(localNetwork.getBSSID())){
				
					// we are connected or connecting to the tested network
					if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED) || networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTING)){
						
						// if we can really get ipAddress, it is because we are connected (that can not work without wpa supplicant)
						if (wifiManager.getConnectionInfo().getIpAddress() != 0){

							Log.d("FreeWifiAutoConnect", "Successfully connected to SSID "+ localNetwork.getSSID());
							
							if (connectivityTestRunning == false){
								// it means that we are associated and IP address was obtained (from DHCP)
								testInternetAccessibility(localNetwork);
							}
						}
					}
					
					// if we were blocked, that means this network is not the right one for us  OR we can not reach the genaral tcp/ip activities
					if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.BLOCKED) || networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.FAILED)){
						setConnectionFailed(localNetwork, 6);
					}
				}
			}
		}
	}
	
	
	class WifiStateReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {
			
			// Defaults to 0 when the intent carries no supplicant error.
			int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
			
			// get actual supplicant state
			// It can happen that we are for example on status SCANNING (in actual state) but accidentaly can get event about state COMPLETED (that mean that we wake up wifi)
			// In that case, we can not compare intent state and check it only. We have to get actual state manully from internals and then decide what to do with it.
			SupplicantState supplState = wifiManager.getConnectionInfo().getSupplicantState();
			
			NetworkDescriptor localNetwork = getActiveNetwork();
				
			// if the supplicant status is changed
			if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
			
				Log.d("FreeWifiAutoConnect", "Wifi state: "+supplState.toString()+", SSID: "+wifiManager.getConnectionInfo().getSSID());
				
				String BSSID = wifiManager.getConnectionInfo().getBSSID();
				String SSID = wifiManager.getConnectionInfo().getSSID();
				
	    		// The connection SSID comes back wrapped in quotes, so the tested SSID is quoted
	    		// before comparing. A BSSID match alone is also enough.
	    		if (BSSID != null && localNetwork != null && SSID != null && (BSSID.equals(localNetwork.getBSSID()) || SSID.equals("\""+localNetwork.getSSID()+"\""))){
	    		
	    			// authentication error can be triggered after successful handshake (when nonexisting SSID but existing BSSID with the same BSSID as real is used)
	    			// we can get in here also in case that user change the SSID for the same BSSID (same AP) - we have to manualy take care about authentication failed state
	    			if (supplState == SupplicantState.DISCONNECTED && (supl_error == WifiManager.ERROR_AUTHENTICATING || lastSupplicantState == SupplicantState.FOUR_WAY_HANDSHAKE )){
	    				
	    	    		Log.d("FreeWifiAutoConnect", "Wifi state: ERROR_AUTHENTICATING");
	    	    		
	    				setConnectionFailed(localNetwork, 5);
	    				
	    			}
	    		}
	    		
	    		// Updated on every supplicant change, including changes for other networks, so the
	    		// check above only sees the state immediately before this one.
	    		lastSupplicantState = supplState;
			}
		}
		
	}
	
	// set actual network as FAILED and make new queue
	private void setConnectionFailed(NetworkDescriptor localNetwork, int state){
		
		if (localNetwork != null){
			
			// set actual network as failed -> chek that we do not test it again
			// this network is probably not right for us
			localNetwork.setState(state); 
			incFailCount(localNetwork.getBSSID());
		}
		
		// The failed network is dropped from the connector and disconnected before the queue is
		// checked, so the next candidate can connect.
		NetworkConnector.getInstance().removeLastNetwork();
		
		// disconnect from the failed network
		NetworkConnector.getInstance().disconnect();
		
		// Must run before checkQueue, which does nothing while an active network is still set.
		setActiveNetwork(null);
		
		checkQueue();
		
		
	}
}
