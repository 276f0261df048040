/*
 * Caches the latest cellular signal level from telephony callbacks so that a polling caller can
 * read it through getLevel.
 */
package plugin.network.connection;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class TelephonyStateListener extends PhoneStateListener {
	
	private int m_Level;
	
	public TelephonyStateListener()
	{
		m_Level = 0; 
	}
	public void ResetListener(TelephonyManager tel) {
		// LISTEN_NONE unregisters this listener from all events.
		tel.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public void SetListener(TelephonyManager tel) {
		tel.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// getLevel gives a bucket from 0 to 4; callbacks arrive only while the registration made
		// by SetListener is active.
		m_Level = signalStrength.getLevel();
	}

	public int getLevel() {
		return m_Level;
	}

}
