/*
 * Checks that parseKeyType maps Wi-Fi scan capability strings to key types: a WEP entry gives WEP,
 * WPA or RSN entries give WPA, and a bare [ESS] gives OPEN.
 */
package cz.normelio.wifipasswordsshare;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkDescriptorTest {

	@Test
	public void keyTypeFromCapabilities() {
		assertEquals(NetworkDescriptor.WEP, NetworkDescriptor.parseKeyType("[WEP][ESS]"));
		assertEquals(NetworkDescriptor.WPA, NetworkDescriptor.parseKeyType("[RSN-PSK-CCMP][ESS]"));
		assertEquals(NetworkDescriptor.WPA, NetworkDescriptor.parseKeyType("[WPA-TKIP][ESS]"));
		// An EAP entry under RSN still counts as WPA.
		assertEquals(NetworkDescriptor.WPA, NetworkDescriptor.parseKeyType("[RSN-EAP-CCMP][ESS]"));
		assertEquals(NetworkDescriptor.OPEN, NetworkDescriptor.parseKeyType("[ESS]"));
	}
}
