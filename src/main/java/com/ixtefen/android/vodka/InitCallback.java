/*
 * Has a single method, so Java and Kotlin callers can supply it as a lambda.
 */
package com.ixtefen.android.vodka;

/** Result of VodkaSDK.login: code 0 is success. */
public interface InitCallback {
    void onComplete(int code, String message);
}
