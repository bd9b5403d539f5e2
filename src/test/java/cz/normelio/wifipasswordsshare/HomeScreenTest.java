/*
 * Robolectric tests of the home screen. They cover the list labels, and how pausing and resuming
 * switch the scan alarm and the Wi-Fi radio. They also cover how settings edited on the settings
 * screen change a newly created dispatcher, and that Exit stops scanning.
 */
package cz.normelio.wifipasswordsshare;

import static cz.normelio.wifipasswordsshare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static final String CAFE = "00:00:00:00:00:01", HOME = "00:00:00:00:00:02";
	
	static ShadowAlarmManager alarms() {
		// Scan timing is checked through the interval of the next scheduled alarm.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}
	
	@Test
	public void listsDetectedNetworksWithTheirStates() {
		HomeScreenActivity home = start().get();
		
		scan(network("Cafe", CAFE, "[ESS]"), network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"));
		// Cafe is open and is tried at once, so its label already reads connecting; Home has no
		// password and stays detected.
		assertEquals(Arrays.asList("Cafe - connecting", "Home - detected"), items(home.getListView()));
		
		scan(network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"));
		// A scan without Cafe drops it from the list.
		assertEquals(Arrays.asList("Home - detected"), items(home.getListView()));
	}
	
	@Test
	public void scansInForegroundAndBackgroundAndRestoresWifi() {
		wifi().setWifiEnabled(false);
		ActivityController<HomeScreenActivity> controller = start();
		
		// the foreground start switches Wi-Fi on to scan
		assertTrue(wifi().isWifiEnabled());
		
		controller.pause();
		// Pausing schedules the background alarm every 5 minutes and switches Wi-Fi back off, as
		// it was before the start.
		assertEquals(5 * 60000, alarms().peekNextScheduledAlarm().interval);
		assertFalse(wifi().isWifiEnabled());
		
		controller.resume();
		runStartedServices();
		// The resume's Dispatcher start is only queued; runStartedServices delivers it to the
		// existing dispatcher.
		assertEquals(10000, alarms().peekNextScheduledAlarm().interval);
		assertTrue(wifi().isWifiEnabled());
	}
	
	// Settings are read when the Dispatcher is created
	@Test
	public void settingsChangeWhatDispatcherDoes() throws Exception {
		HomeScreenActivity home = start().get();
		// Item 1 is MENU_SETTINGS; the intent it started opens the settings screen.
		shadowOf(home).clickMenuItem(1);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditTextPreference) settings.findPreference("scanning_interval")).setText("1");
		((CheckBoxPreference) settings.findPreference("enable_wifi")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("show_notifications")).setChecked(false);
		
		wifi().setWifiEnabled(false);
		ActivityController<HomeScreenActivity> controller = start();
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// A scanning interval of "1" gives an alarm interval of 60000 ms, so the setting counts
		// minutes.
		assertEquals(60000, alarm.interval);
		
		// a background scan may switch Wi-Fi on
		assertFalse(wifi().isWifiEnabled());
		// fireAlarm sends the alarm's intent, and runStartedServices then delivers any service
		// start it caused.
		alarms().fireAlarm(alarm);
		runStartedServices();
		assertTrue(wifi().isWifiEnabled());
		
		// a working network is not notified
		scan(network("Cafe", CAFE, "[ESS]"));
		wifiState(CAFE, DetailedState.CONNECTED);
		finishTasks();
		// The network still reaches state 2; only the notification is suppressed.
		assertEquals(2, NetworkUtils.getNetworks().get(0).getState());
		assertEquals(0, ConnectionTest.notifications().size());
		
		((CheckBoxPreference) settings.findPreference("background_scanning")).setChecked(false);
		// A fresh dispatcher picks up the disabled background scanning and schedules nothing on
		// pause.
		start().pause();
		assertNull(alarms().peekNextScheduledAlarm());
	}
	
	@Test
	public void exitStopsScanning() {
		ActivityController<HomeScreenActivity> controller = start().pause().resume();
		runStartedServices();
		assertNotNull(alarms().peekNextScheduledAlarm());
		
		// Item 3 is MENU_EXIT; the pause that follows must not reschedule the alarm.
		shadowOf(controller.get()).clickMenuItem(3);
		controller.pause();
		
		assertTrue(controller.get().isFinishing());
		assertNull(alarms().peekNextScheduledAlarm());
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
	}
}
