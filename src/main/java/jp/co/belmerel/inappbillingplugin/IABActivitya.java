/*
 * Shared constants for other classes: the shift positions and byte mask used to pack network state
 * into one int, the purchase request code, and an empty hook.
 */
package jp.co.belmerel.inappbillingplugin;

public class IABActivitya
{
	// NetworkState bit layout: connection type, level and temp2 positions, and the field mask.
	public static final int e = 24;
	public static final int d = 16;
	public static final int b = 8;
	public static final int g = 0xFF;

	// Request code of the purchase flow (IABActivity.RC_REQUEST).
	public static final int x = 10001;

	/**
	 * Called from the static initialisers only to load this class; no native library ships.
	 */
	public static void a()
	{
	}
}
