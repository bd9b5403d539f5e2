/*
 * Holds one scanned network: its identity, key type, a password that may be unknown, and a mutable
 * state code that toString uses as an index into the network_states label array.
 */
package cz.normelio.wifipasswordsshare;

/**
 * One detected network. The state is one of: 0 detected, 1 connecting, 2 connected with internet,
 * 3 testing internet, 4 no internet, 5 authentication failed, 6 connection failed or timed out.
 */
public class NetworkDescriptor {

	// key types
	public static final int OPEN = 0;
	public static final int WEP = 1;
	public static final int WPA = 2;
	
	private String SSID;
	private String BSSID;
	private int keyType;
	
	// null while unknown
	private String password;
	
	private int state = 0;
	
	
	public NetworkDescriptor(String SSID, String BSSID, int keyType, String password){
		this.SSID = SSID;
		this.BSSID = BSSID;
		this.keyType = keyType;
		this.password = password;
	}
	
	/**
	 * Key type from scan result capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" is WPA, "[ESS]" is OPEN.
	 */
	public static int parseKeyType(String capabilities){
		
		// WEP is checked first, so a string with both WEP and WPA tokens counts as WEP. For
		// example, "[WEP][ESS]" gives WEP, and a string with none of the tokens gives OPEN.
		if (capabilities.contains("WEP")){
			return WEP;
		}
		
		if (capabilities.contains("PSK") || capabilities.contains("WPA") || capabilities.contains("EAP")){
			return WPA;
		}
		
		return OPEN;
	}
	
	public String getSSID(){
		return SSID;
	}
	
	public String getBSSID(){
		return BSSID;
	}
	
	public int getKeyType(){
		return keyType;
	}
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public int getState(){
		return state;
	}
	
	public void setState(int state){
		this.state = state;
	}
	
	// shown in the list of detected networks: SSID and label of the state
	public String toString(){
		// The state must lie within the label array's bounds and ActivityHelper.resources must be
		// set, or this throws.
		return SSID + " - " + ActivityHelper.resources.getStringArray(R.array.network_states)[state];
	}
}
