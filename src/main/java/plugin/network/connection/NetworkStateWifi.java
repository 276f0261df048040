/*
 * Wifi connection state that needs no setup and reads the signal strength directly on each Update.
 */
package plugin.network.connection;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStateWifi extends NetworkState {

	private WifiManager m_wifi;
	
	public NetworkStateWifi(WifiManager wm) {
		super(CONNECTIVE_TYPE_WIFI);
		
		m_wifi = wm;
	}

	@Override
	public void Dispose() {
	}

	@Override
	public void Init() {

	}

	@Override
	public void Update() {
		WifiInfo info = m_wifi.getConnectionInfo();
		int rssi = info.getRssi();
		
		// Maps the current RSSI onto five levels, 0 to 4, with a stronger signal giving a higher
		// level.
		int l = WifiManager.calculateSignalLevel(rssi, 5);
		super.setConnectionStatus(STATUS_TYPE_CONNECTION_LEVEL, l);
	}
}
