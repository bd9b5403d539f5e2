/*
 * Holds the static list of networks from the last scan, shared by the screens, the Dispatcher and
 * the connector. Each scan rebuilds the list but keeps existing descriptors by BSSID, so their
 * state and password survive. The clear methods reset state codes on the current list in place.
 */
package cz.normelio.wifipasswordsshare;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of detected networks.
 */
public class NetworkUtils {

	// null before the first scan
	static ArrayList<NetworkDescriptor> networks;
	
	
	/**
	 * Builds a new list from the scan. A network already in the list keeps its descriptor (state and
	 * password), a new one takes the password saved for its BSSID, if any.
	 */
	public static void refreshNetworks(List<ScanResult> scanResults, Context context){
		
		ArrayList<NetworkDescriptor> refreshedNetworks = new ArrayList<NetworkDescriptor>();
		
		for (ScanResult result : scanResults){
			
			// Looks only in the previous list, so a network missing from this scan drops out
			// together with its state.
			NetworkDescriptor network = findNetwork(result.BSSID);
			
			if (network == null){
				String password = SQLDatabaseUtils.getInstance(context).getPassword(result.BSSID);
				network = new NetworkDescriptor(result.SSID, result.BSSID, NetworkDescriptor.parseKeyType(result.capabilities), password);
			}
			
			refreshedNetworks.add(network);
		}
		
		// replaced at once, so threads walking through the old list are not disturbed
		networks = refreshedNetworks;
	}
	
	private static NetworkDescriptor findNetwork(String BSSID){
		
		if (networks != null){
			for (NetworkDescriptor network : networks){
				if (network.getBSSID().equals(BSSID)){
					return network;
				}
			}
		}
		
		return null;
	}
	
	public static ArrayList<NetworkDescriptor> getNetworks(){
		return networks;
	}
	
	// connected networks go back to detected
	public static void clearConnected(){
		clearStates(2, 2);
	}
	
	// connecting, connected and testing networks go back to detected
	public static void clearConnectedOrConnecting(){
		clearStates(1, 3);
	}
	
	/**
	 * Both bounds are inclusive. (2, 2) resets only connected networks; (1, 3) resets states 1 to
	 * 3 and leaves the failure states 4 to 6 in place.
	 */
	private static void clearStates(int from, int to){
		
		if (networks != null){
			for (NetworkDescriptor network : networks){
				if (network.getState() >= from && network.getState() <= to){
					network.setState(0);
				}
			}
		}
	}
}
