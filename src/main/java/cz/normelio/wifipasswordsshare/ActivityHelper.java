package cz.normelio.wifipasswordsshare;

import android.content.res.Resources;
import android.net.wifi.WifiManager;

/**
 * Static slots shared by Activities and services. Each is null until its owner sets it, e.g.
 * Dispatcher.onCreate sets dispatcher and wifiManager.
 */
public class ActivityHelper {


	// Helps to share main Activity between Activities
	public static HomeScreenActivity homeScreenActivity;
	
	// Helps to work with WiFi from each Activity
	public static WifiManager wifiManager;
	
	// Helps to access dispatcher service from each Activity
	public static Dispatcher dispatcher;
	
	// Helps to access synchronizer service from each Activity
	public static Synchronizer synchronizer;
	
	// Keeps reference to currently selected network
	// There is only one network winch can be selected on screen
	public static NetworkDescriptor selectedNetwork;
	
	// For accessing string resources
	public static Resources resources;
	
	// Password monitor
	public static MonitorActivity monitorActivity;
	
}
