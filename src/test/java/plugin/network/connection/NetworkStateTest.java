/*
 * Checks that setConnectionStatus writes one byte field of NetworkState's packed int and leaves
 * the others.
 */
package plugin.network.connection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkStateTest {
    @Test
    public void eachFieldIsReplacedWithoutTouchingTheOthers() {
        NetworkState state = new NetworkStateWifi(null);
        state.setConnectionStatus(state.STATUS_TYPE_CONNECTION_LEVEL, 3);
        state.setConnectionStatus(state.STATUS_TYPE_TEMP2, 0xFF);
        // Level 3 lands in bits 16–23 and 0xFF in bits 8–15; the top byte 0x01 stays through both
        // rounds, so neither call sets it.
        assertEquals(0x0103FF00, state.getState());
        state.setConnectionStatus(state.STATUS_TYPE_CONNECTION_LEVEL, 1);
        state.setConnectionStatus(state.STATUS_TYPE_TEMP2, 0);
        assertEquals(0x01010000, state.getState());
    }
}
