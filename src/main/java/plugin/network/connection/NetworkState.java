/*
 * Base for the connection states, keeping their status as one int holding several bit fields. Each
 * field sits at an offset given by a STATUS_TYPE constant and is as wide as STATUS_DATA_MASK. The
 * constructor writes the connection type, subclasses write the signal level through
 * setConnectionStatus during Update, and callers read the whole int through getState.
 */
package plugin.network.connection;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

public abstract class NetworkState {
	
	protected final static int CONNECTIVE_TYPE_NONE = 0;
	protected final static int CONNECTIVE_TYPE_WIFI = 1;
	protected final static int CONNECTIVE_TYPE_MOBILE = 2;
	protected final static int CONNECTIVE_TYPE_UNKNOWN = 3;
	
	protected final int STATUS_TYPE_CONNECTION_TYPE = IABActivitya.e;
	protected final int STATUS_TYPE_CONNECTION_LEVEL = IABActivitya.d;
	protected final int STATUS_TYPE_TEMP2 = IABActivitya.b;
	protected final int STATUS_TYPE_TEMP1 = 0;
	
	private final int STATUS_DATA_MASK = IABActivitya.g;
	
	private int m_State = 0;
	
	public abstract void Dispose();
	public abstract void Init();
	public abstract void Update();
	
	public int getState()
	{
		return m_State;
	}
	
	/**
	 * Reads the stored connection type and compares it with type; a stored type other than wifi or
	 * mobile, as in the empty state, yields false.
	 */
	public boolean isConnectiveType(int type) {
		
		boolean bRes = false;
		
		int ct = getConnectiveType();
		
		if (ct == CONNECTIVE_TYPE_WIFI) {
			if (type == CONNECTIVE_TYPE_WIFI) {
				bRes = true;
			} 

		} else if (ct == CONNECTIVE_TYPE_MOBILE) {
			if (type == CONNECTIVE_TYPE_NONE) {
				bRes = true;
			}

		} else {
			// どれにも当てはまらない  通信状態ではない
			bRes = false;
		}
		
		return bRes;
	}
	
	private int toSetData(int bit, int data) {
		return data << bit;
	}

	/**
	 * Clears the field first so a smaller value can replace a larger one; e.g. with bit 4, a mask
	 * of 7, state 0x35 and value 2, clearing leaves 0x05 and OR-ing in 0x20 gives 0x25.
	 */
	protected void setConnectionStatus(int bit, int value) {
		cleanStatus(bit);
		int set = toSetData(bit, value);
		// value is not masked, so it must fit within the field, or it spills into the bits above.
		m_State |= (0 | set);
	}

	private void cleanStatus(int bit) {
		int mask = toSetData(bit, STATUS_DATA_MASK);
		int set = (0 | mask);	// 消したい部分だけ１
		set = ~set;	//反転
		m_State &= set;
	}

	public NetworkState(int type)
	{
		m_State = 0;
		// Only the type field is set here; the level field stays 0 until a subclass's Update
		// writes it.
		setConnectionStatus(STATUS_TYPE_CONNECTION_TYPE, type);
	}

	//------------------------------------------------------
	// プライベート関数
	//------------------------------------------------------
	private int getConnectiveType() {
		int mask = toSetData(STATUS_TYPE_CONNECTION_TYPE, STATUS_DATA_MASK);
		int temp = 0 | mask;
		temp = m_State & temp;
		// Isolates the connection-type field, then shifts it down to bit 0.
		return temp >> STATUS_TYPE_CONNECTION_TYPE;
	}
}
