/*
 * Declares one static native method, implemented through JNI, that takes and returns an int.
 */
package jp.co.belmerel.inappbillingplugin;

public class IABActivityb 
{

	//JNI
	public native static int a(int v);	
}
