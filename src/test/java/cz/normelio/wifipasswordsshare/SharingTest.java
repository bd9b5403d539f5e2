/*
 * Robolectric tests that drive HomeScreenActivity and MonitorActivity through their UI, using
 * helpers imported statically from ConnectionTest and constants from Host. They check that a
 * password typed for a scanned network is tried. Once that network connects, the password is saved
 * and posted to the share server. Passwords received from the server are listed in the monitor and
 * used when their network shows up in a scan.
 */
package cz.normelio.wifipasswordsshare;

import static cz.normelio.wifipasswordsshare.ConnectionTest.*;
import static cz.normelio.wifipasswordsshare.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * BSSID of a network whose password reaches the app only from the share server, which is
	 * seeded with it before the app starts.
	 */
	static final String FAR = "00:00:00:00:00:04";
	
	/**
	 * Clicking the row at the given position opens an AlertDialog; its EditText gets the password,
	 * and the positive button is pressed.
	 */
	static void typePassword(HomeScreenActivity home, int position, String password) {
		home.getListView().performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper, so the password has been applied before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static MonitorActivity openMonitor(HomeScreenActivity home) {
		// Menu item id 2 is expected to start an activity; that intent is then built into a
		// MonitorActivity and taken through setup.
		shadowOf(home).clickMenuItem(2);
		return Robolectric.buildActivity(MonitorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}
	
	@Test
	public void typedPasswordIsTried() {
		HomeScreenActivity home = start().get();
		scan(network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"));
		
		typePassword(home, 0, "secret");
		
		assertSame(detected(0), ActivityHelper.selectedNetwork);
		// WifiConfiguration keeps string SSIDs and keys wrapped in double quotes, so the typed
		// values appear quoted.
		assertEquals("\"Home\"", enabledConfiguration().SSID);
		assertEquals("\"secret\"", enabledConfiguration().preSharedKey);
		assertSame(detected(0), ActivityHelper.dispatcher.getActiveNetwork());
	}
	
	@Test
	public void workingPasswordIsSharedAndSharedOnesAreUsed() throws Exception {
		// Seeds the share server's list with Far's line, so the exchange after connecting returns
		// it.
		post(FAR + "\tFar\t1\tfromelsewhere\n");
		HomeScreenActivity home = start().get();
		MonitorActivity monitor = openMonitor(home);
		scan(network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"));
		typePassword(home, 0, "secret");
		
		// Reporting CONNECTED for HOME marks the typed password as working. finishTasks lets the
		// save and the share run to completion.
		wifiState(HOME, DetailedState.CONNECTED);
		finishTasks();
		
		assertEquals("secret", SQLDatabaseUtils.getInstance(app()).getPassword(HOME));
		// An empty body adds nothing to the server, which answers with every line it keeps. This
		// reads back the line the app posted for Home.
		assertTrue(post("").contains(HOME + "\tHome\t2\tsecret\n"));
		assertEquals("fromelsewhere", SQLDatabaseUtils.getInstance(app()).getPassword(FAR));
		assertTrue(items(monitor.getListView()).contains("Far: fromelsewhere"));
		
		// After a disconnect, a scan that includes Far makes the app configure Far with the shared
		// password as WEP key 0.
		wifiState(null, DetailedState.DISCONNECTED);
		scan(network("Home", HOME, "[WPA2-PSK-CCMP][ESS]"), network("Far", FAR, "[WEP][ESS]"));
		assertEquals("\"Far\"", enabledConfiguration().SSID);
		assertEquals("\"fromelsewhere\"", enabledConfiguration().wepKeys[0]);
	}
	
	@Test
	public void monitorListsSavedPasswords() {
		HomeScreenActivity home = start().get();
		SQLDatabaseUtils.getInstance(app()).saveNetwork(new NetworkDescriptor("Work", WORK, NetworkDescriptor.WPA, "pass"));
		SQLDatabaseUtils.getInstance(app()).saveNetwork(new NetworkDescriptor("Home", HOME, NetworkDescriptor.WEP, "secret"));
		
		// Home was saved second but is expected first, so the monitor's order is not the save
		// order.
		assertEquals(Arrays.asList("Home: secret", "Work: pass"), items(openMonitor(home).getListView()));
		assertNotNull(ActivityHelper.monitorActivity);
	}
}
