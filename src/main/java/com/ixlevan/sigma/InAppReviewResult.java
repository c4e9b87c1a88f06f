/*
 * A fresh instance has both flags false and null exception fields, so it reads as a finished flow
 * until a flag is set.
 */
package com.ixlevan.sigma;

/**
 * JSON payload of onInAppReviewCallback. Both failure flags false means the flow finished.
 */
public class InAppReviewResult {
    public boolean RequestFailure;
    public boolean LaunchFailure;
    public String ExceptionType;
    public String ExceptionMessage;
}
