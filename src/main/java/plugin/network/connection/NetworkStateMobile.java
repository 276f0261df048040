/*
 * Mobile connection state that reads the signal level from a TelephonyStateListener, which is
 * registered on the TelephonyManager between Init and Dispose.
 */
package plugin.network.connection;

import android.telephony.TelephonyManager;

public class NetworkStateMobile extends NetworkState {

	private TelephonyManager m_telephone;
	private TelephonyStateListener m_listener;
	
	public NetworkStateMobile(TelephonyManager tm)
	{
		super(CONNECTIVE_TYPE_MOBILE);
		
		m_telephone = null;
		m_listener = null;
		
		m_telephone = tm;
		m_listener = new TelephonyStateListener();
	}
	
	@Override
	public void Dispose() {
		if (m_telephone != null) {
			// Stops the signal callbacks when NewState replaces this state.
			m_listener.ResetListener(m_telephone);
		}
	}

	@Override
	public void Init() {
		if (m_telephone != null) {
			m_listener.SetListener(m_telephone);
		}
	}

	@Override
	public void Update() {
		// Uses the last level the listener received, which stays 0 until its first callback.
		int l = m_listener.getLevel();
		super.setConnectionStatus(STATUS_TYPE_CONNECTION_LEVEL, l);
	}

}
