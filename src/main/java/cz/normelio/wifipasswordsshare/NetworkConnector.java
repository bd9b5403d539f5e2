/*
 * Turns a NetworkDescriptor into a system Wi-Fi configuration, enables it alone, marks the network
 * as connecting (state 1) and makes it the dispatcher's active network. Configurations it adds are
 * remembered so removeLastNetwork can delete them after a failed test. Configurations the system
 * already had are left in place.
 */
package cz.normelio.wifipasswordsshare;

import android.net.wifi.WifiConfiguration;

/**
 * Connects Wi-Fi to the network being tested, through ActivityHelper.wifiManager, and makes it
 * the dispatcher's active network.
 */
public class NetworkConnector {

	/**
	 * Lazily created single instance shared by all callers.
	 */
	private static NetworkConnector instance;
	
	// id of the configuration that testNetwork added last, -1 if none is to be removed
	private int lastNetworkId = -1;
	
	
	public static synchronized NetworkConnector getInstance(){
		
		if (instance == null){
			instance = new NetworkConnector();
		}
		
		return instance;
	}
	
	/**
	 * Adds a configuration for the network and enables it.
	 */
	public void testNetwork(NetworkDescriptor network){
		
		WifiConfiguration configuration = new WifiConfiguration();
		
		// WifiConfiguration stores SSIDs and keys in quotes
		configuration.SSID = "\"" + network.getSSID() + "\"";
		
		if (network.getKeyType() == NetworkDescriptor.OPEN){
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (network.getKeyType() == NetworkDescriptor.WEP){
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			configuration.wepKeys[0] = "\"" + network.getPassword() + "\"";
			configuration.wepTxKeyIndex = 0;
		} else {
			configuration.preSharedKey = "\"" + network.getPassword() + "\"";
		}
		
		int networkId = ActivityHelper.wifiManager.addNetwork(configuration);
		// testSavedNetwork resets lastNetworkId to -1, so the new id must be stored after the
		// call, not before.
		testSavedNetwork(networkId, network);
		
		// remember it to be able to remove it when the test fails
		lastNetworkId = networkId;
	}
	
	/**
	 * Enables a configuration the system already has. Such a configuration is never removed.
	 */
	public void testSavedNetwork(int networkId, NetworkDescriptor network){
		
		// Cleared first so a later removeLastNetwork cannot delete this system-owned configuration
		// or one left from an earlier test.
		lastNetworkId = -1;
		
		// disable others, so that Wi-Fi connects to this one
		ActivityHelper.wifiManager.enableNetwork(networkId, true);
		
		network.setState(1);
		ActivityHelper.dispatcher.setActiveNetwork(network);
	}
	
	// removes the configuration added by testNetwork last, and only that
	public void removeLastNetwork(){
		
		// Acts at most once per added configuration, since the id is reset after removal; a second
		// call does nothing.
		if (lastNetworkId != -1){
			ActivityHelper.wifiManager.removeNetwork(lastNetworkId);
			lastNetworkId = -1;
		}
	}
	
	public void disconnect(){
		ActivityHelper.wifiManager.disconnect();
	}
}
