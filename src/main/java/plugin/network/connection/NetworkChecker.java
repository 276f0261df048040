/*
 * Tracks the device's current connection as a NetworkState subclass and exposes that state's
 * packed status int. Init fetches the system services; each later Update polls the active network
 * and swaps in an empty, wifi or mobile state when the kind changes. It then lets the current
 * state refresh its signal level. NewState disposes the old state before initialising the new one,
 * so a listener is released before the next is registered.
 */
package plugin.network.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkChecker {
	private ConnectivityManager m_cm = null;
	private WifiManager m_wm = null;
	private TelephonyManager m_tm = null;
	
	/**
	 * Starts as the empty state so that GetState and Update work before any connection is seen.
	 */
	private NetworkState m_state = new NetworkStateEmpty();
	
	private void NewState(NetworkState state)
	{
		m_state.Dispose();
		m_state = state;
		m_state.Init();
	}
	
	public void Dispose() {
		m_state.Dispose();
		m_state = null;
	}

	public int GetState() {
		return m_state.getState();
	}
	
	public void Init(Context ctx) {
		// With a null context Update does nothing, since its work runs only while m_cm is set.
		if (ctx == null) {
			m_cm = null;
			m_wm = null;
			m_tm = null;
			m_state = new NetworkStateEmpty();
			return;
		}
		
		m_cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		m_wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		m_tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void Update() {
		if (m_cm != null) {
			NetworkInfo info = m_cm.getActiveNetworkInfo();

			if (info == null) {
				NewState(new NetworkStateEmpty());
				return;
			}
			if (!info.isConnected()) {
				NewState(new NetworkStateEmpty());
				return;
			}

			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				 if (!m_state.isConnectiveType(NetworkState.CONNECTIVE_TYPE_WIFI)) {
					 NewState(new NetworkStateWifi(m_wm));
				 }
				break;
			case ConnectivityManager.TYPE_MOBILE:
				 if (!m_state.isConnectiveType(ConnectivityManager.TYPE_MOBILE)) {
					 NewState(new NetworkStateMobile(m_tm));
				 }
				 break;
			// Other network types keep the current state object and only refresh it.
			default:
				 break;
			 }

			// Runs on every poll, even when no swap happened, so that the signal level stays
			// current.
			m_state.Update();
		 }
	}
}
