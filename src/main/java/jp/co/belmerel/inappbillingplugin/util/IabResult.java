/*
 * Passed to every listener; isSuccess holds only for response 0, so both service error codes and
 * the helper's negative codes count as failures, and toString puts message and code into log
 * lines.
 */
package jp.co.belmerel.inappbillingplugin.util;

/**
 * The outcome of a billing call: the service's response code (negative for the helper's own
 * errors) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
