/*
 * Plain field holder. Unset strings stay null and IsLimitAdTrackingEnabled stays false, which is
 * how a failure payload looks apart from Exception.
 */
package com.ixlevan.sigma;

/**
 * JSON payload of onGetAdvertisingId and getGoogleAdvertisingId. Exception is set alone on failure.
 */
public class GetAdvertisingIdResult {
    public String AdvertisingId;
    public String ProviderPackageName;
    public boolean IsLimitAdTrackingEnabled;
    public String Exception;
}
