/*
 * Robolectric tests of the connection flow, driven by Host's simulated scans and Wi-Fi broadcasts
 * against the loopback share server. Each test starts a fresh app. It then checks which
 * configuration the system enabled, the state codes of the detected networks, the dispatcher's
 * active network, the notifications, and what reaches the database and the share server.
 */
package cz.normelio.wifipasswordsshare;

import static cz.normelio.wifipasswordsshare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	static final String CAFE = "00:00:00:00:00:01", HOME = "00:00:00:00:00:02", WORK = "00:00:00:00:00:03";
	
	/**
	 * Reads the live scan list, so indexes follow the order of the results passed to scan.
	 */
	static NetworkDescriptor detected(int index) {
		return NetworkUtils.getNetworks().get(index);
	}
	
	static int enabledNetwork() {
		// The first element of the shadow's last enabled pair is the network id.
		return shadowOf(wifi()).getLastEnabledNetwork().first;
	}
	
	static WifiConfiguration enabledConfiguration() {
		return shadowOf(wifi()).getWifiConfiguration(enabledNetwork());
	}
	
	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
	
	@Test
	public void savedNetworkInRangeIsEnabledFirst() {
		start();
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"Home\"";
		int savedId = wifi().addNetwork(saved);
		
		// The saved Home configuration wins over the open Cafe, even though Cafe comes first, and
		// no new configuration is added.
		scan(network("Cafe", CAFE, "[ESS]"), network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"));
		
		assertEquals(savedId, enabledNetwork());
		assertEquals(1, detected(1).getState());
		assertSame(detected(1), ActivityHelper.dispatcher.getActiveNetwork());
		assertEquals(1, wifi().getConfiguredNetworks().size());
		
		// a saved network that fails is kept
		supplicant(HOME, SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
		// testSavedNetwork leaves lastNetworkId at -1, so removeLastNetwork has no id to delete.
		assertNotNull(shadowOf(wifi()).getWifiConfiguration(savedId));
	}
	
	@Test
	public void triesOpenOrKnownPasswordAndSkipsSecuredWithout() {
		start();
		SQLDatabaseUtils.getInstance(app()).saveNetwork(new NetworkDescriptor("Work", WORK, NetworkDescriptor.WPA, "secret"));
		
		scan(network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"), network("Work", WORK, "[WPA2-PSK-CCMP][ESS]"), network("Cafe", CAFE, "[ESS]"));
		// Home is WPA with no known password, so it stays detected (0). Work is tried with the
		// password saved before the scan.
		assertEquals(0, detected(0).getState());
		assertEquals("\"Work\"", enabledConfiguration().SSID);
		assertEquals("\"secret\"", enabledConfiguration().preSharedKey);
		
		supplicant(WORK, SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
		assertEquals("\"Cafe\"", enabledConfiguration().SSID);
		// After Work fails, the open Cafe is configured with key management NONE.
		assertTrue(enabledConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(0, detected(0).getState());
	}
	
	@Test
	public void workingNetworkIsSavedNotifiedMarkedAndShared() throws Exception {
		start();
		SQLDatabaseUtils.getInstance(app()).saveNetwork(new NetworkDescriptor("Work", WORK, NetworkDescriptor.WPA, "secret"));
		scan(network("Cafe", CAFE, "[ESS]"));
		
		wifiState(CAFE, DetailedState.CONNECTED);
		finishTasks();
		
		assertEquals(2, detected(0).getState());
		// Once internet is confirmed, the test is over: state 2 and no active network.
		assertNull(ActivityHelper.dispatcher.getActiveNetwork());
		assertEquals("Connected to SSID \"Cafe\"", notifications().getNotification(0).extras.getString("android.text"));
		
		// open networks are not saved, the saved ones were shared
		assertNull(SQLDatabaseUtils.getInstance(app()).getPassword(CAFE));
		// post("") sends nothing and returns the server's rows; key type 2 is WPA.
		assertTrue(post("").contains(WORK + "\tWork\t2\tsecret"));
	}
	
	// The failed network is not tried again
	@Test
	public void networkWithoutInternetFailsAndNextIsTried() throws Exception {
		start(url("/nothing"));
		scan(network("Cafe", CAFE, "[ESS]"), network("Bar", HOME, "[ESS]"));
		int cafeId = enabledNetwork();
		
		// two connection broadcasts before the worker starts give one test
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Collecting the tasks instead of running them shows how many the two broadcasts queued.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		wifiState(CAFE, DetailedState.CONNECTED);
		wifiState(CAFE, DetailedState.CONNECTED);
		assertEquals(1, tasks.size());
		tasks.forEach(background::execute);
		finishTasks();
		// With the /nothing test URL, Cafe ends in state 4, no internet, and the configuration
		// added for it is gone.
		assertEquals(4, detected(0).getState());
		assertNull(shadowOf(wifi()).getWifiConfiguration(cafeId));
		
		wifiState(null, DetailedState.DISCONNECTED);
		scan(network("Cafe", CAFE, "[ESS]"), network("Bar", HOME, "[ESS]"));
		assertEquals("\"Bar\"", enabledConfiguration().SSID);
		assertEquals(4, detected(0).getState());
		// After the rescan Bar is tried, while Cafe keeps its failure mark.
		assertEquals(1, detected(1).getState());
	}
	
	@Test
	public void refusedOrHangingConnectionsFail() throws Exception {
		start();
		scan(network("Cafe", CAFE, "[ESS]"), network("Bar", HOME, "[ESS]"), network("Pub", WORK, "[ESS]"));
		
		supplicant(CAFE, SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
		// Each failure kind has its own code: an authentication error gives 5, a BLOCKED state
		// gives 6.
		assertEquals(5, detected(0).getState());
		
		wifiState(HOME, DetailedState.BLOCKED);
		assertEquals(6, detected(1).getState());
		
		// the watchdog fails a test still active on its next tick
		ActivityHelper.dispatcher.watchdogCheck();
		ActivityHelper.dispatcher.watchdogCheck();
		assertEquals(6, detected(2).getState());
		assertNull(ActivityHelper.dispatcher.getActiveNetwork());
	}
	
	@Test
	public void disconnectRemovesNotificationAndConnectedMark() throws Exception {
		start();
		scan(network("Cafe", CAFE, "[ESS]"));
		wifiState(CAFE, DetailedState.CONNECTED);
		finishTasks();
		assertEquals(1, notifications().size());
		
		// The disconnect broadcast carries no BSSID, yet it still clears both the connected mark
		// and the notification.
		wifiState(null, DetailedState.DISCONNECTED);
		assertEquals(0, notifications().size());
		assertEquals(0, detected(0).getState());
	}
}
