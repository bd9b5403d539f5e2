/*
 * Test harness standing in for Android and the radio around the app. start resets the statics left
 * by a previous test, points the preferences at a loopback ShareServer and launches the home
 * screen. runStartedServices then creates and feeds the services the app started. scan, wifiState
 * and supplicant set the shadow Wi-Fi state and broadcast at once, and finishTasks waits for the
 * AsyncTasks, which all run on one thread.
 */
package cz.normelio.wifipasswordsshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import stubs.ShareServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's host: what Android and the radio do around the app, under Robolectric. It starts the
 * app from its launcher, creates the services that the app starts, and delivers scans and Wi-Fi
 * broadcasts. Its one test opens the home screen and prints it: mvn test -Dtest=Host
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	// the outside servers, on loopback
	static final ShareServer server = startServer();
	
	// AsyncTasks run here, so that tests can wait for them
	static ExecutorService background = Executors.newSingleThreadExecutor();
	
	static ShareServer startServer() {
		try {
			// Port 0 lets the system pick a free port; url reads it back through getPort.
			return new ShareServer(0);
		} catch (Exception e) {
			// Wrapped because a static field initializer cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
	
	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}
	
	static String url(String path) {
		return "http://localhost:" + server.getPort() + path;
	}
	
	// the settings point at this machine's servers; launches HomeScreenActivity
	static ActivityController<HomeScreenActivity> start() {
		// The test_url preference defaults to /generate_204 on the loopback server; ConnectionTest
		// passes /nothing instead to reach state 4.
		return start(url("/generate_204"));
	}
	
	static ActivityController<HomeScreenActivity> start(String testURL) {
		
		// a previous app in this class loader stops its timer
		if (ActivityHelper.dispatcher != null) {
			// Cancelled before the reference is cleared, so the old timer stops acting on the next
			// test.
			ActivityHelper.dispatcher.cancelTasks();
		}
		ActivityHelper.dispatcher = null;
		ActivityHelper.synchronizer = null;
		ActivityHelper.monitorActivity = null;
		NetworkUtils.networks = null;
		if (SQLDatabaseUtils.instance != null) {
			// Closed before the reference is dropped, so the next getInstance opens the new
			// application's database.
			SQLDatabaseUtils.instance.close();
		}
		SQLDatabaseUtils.instance = null;
		// Every AsyncTask now runs on the single background thread that finishTasks waits on.
		ShadowPausedAsyncTask.overrideExecutor(background);
		
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
			.putString("test_url", testURL)
			.putString("share_server", url("/share"))
			.commit();
		
		// setup runs create, start and resume, but the services these start are only recorded,
		// hence runStartedServices.
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		runStartedServices();
		return controller;
	}
	
	// as Android does: creates a started service once, and hands it each start
	static void runStartedServices() {
		
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Dispatcher is built and created once, which sets ActivityHelper.dispatcher, and then
			// gets onStartCommand for every intent, so each start reaches the same instance.
			if (intent.getComponent().getClassName().equals(Dispatcher.class.getName())) {
				if (ActivityHelper.dispatcher == null) {
					Robolectric.buildService(Dispatcher.class, intent).create();
				}
				ActivityHelper.dispatcher.onStartCommand(intent, 0, 0);
			} else if (ActivityHelper.synchronizer == null) {
				Robolectric.buildService(Synchronizer.class, intent).create();
			}
		}
	}
	
	static ScanResult network(String SSID, String BSSID, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = SSID;
		result.BSSID = BSSID;
		result.capabilities = capabilities;
		return result;
	}
	
	static void scan(ScanResult... results) {
		shadowOf(wifi()).setScanResults(Arrays.asList(results));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}
	
	// Wi-Fi state of the network with this BSSID (null: none), with an IP address when connected
	static void wifiState(String BSSID, DetailedState state) throws Exception {
		
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(BSSID);
		if (state == DetailedState.CONNECTED) {
			// Only a connected state gets an IP address; other states leave it unset.
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
		}
		shadowOf(wifi()).setConnectionInfo(info);
		
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
		
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
	}
	
	static void supplicant(String BSSID, SupplicantState state, int error) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setSupplicantState(state);
		shadowOf(wifi()).setConnectionInfo(info);
		// The error travels in the broadcast; ERROR_AUTHENTICATING with DISCONNECTED is what
		// drives a network to state 5.
		broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
	}
	
	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Idling the main looper runs the receivers before this returns, so tests can assert right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// waits for the AsyncTasks and what they start in turn
	static void finishTasks() throws Exception {
		// There are three rounds. A no-op submitted to the single-thread executor completes only
		// after every earlier task. Idling then runs their onPostExecute, which may queue more
		// tasks, so chains up to three deep are covered.
		for (int i = 0; i < 3; i++) {
			background.submit(() -> {}).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	// sends networks to the share server as another phone does, and returns what it knows
	static String post(String networks) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url("/share")).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(networks.getBytes("UTF-8"));
		// Reading the reply completes the request; an empty body just fetches the server's list.
		return new String(connection.getInputStream().readAllBytes(), "UTF-8");
	}
	
	// what a list screen shows
	static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// String.valueOf gives each item's toString, the label its row shows.
			items.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return items;
	}
	
	@Test
	public void open() {
		HomeScreenActivity home = start().get();
		scan(network("Cafe", "00:00:00:00:00:01", "[ESS]"),
			network("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]"),
			network("Old", "00:00:00:00:00:03", "[WEP][ESS]"));
		// Prints the labels of three networks, one per key type, to look at the screen.
		System.out.println("Home screen: " + items(home.getListView()));
	}
}
