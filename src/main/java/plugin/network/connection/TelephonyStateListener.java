package plugin.network.connection;

import android.telephony.TelephonyManager;

public class TelephonyStateListener {
	
	/**
	 * Level copied into the mobile state; it starts at 0.
	 */
	private int m_Level;
	
	public TelephonyStateListener()
	{
		m_Level = 0; 
	}
	public void ResetListener(TelephonyManager tel) {
		
	}

	public void SetListener(TelephonyManager tel) {
		
	}

	public int getLevel() {
		return m_Level;
	}

}
