/*
 * Immutable pair of an account id and a platform string, with a toString for logs.
 */
package com.ixtefen.android.vodka.model;

/** A member of a voice channel and the platform it plays on. */
public class VoiceAccountInfo {
    private final String accountId;
    private final String platform;

    public VoiceAccountInfo(String accountId, String platform) {
        this.accountId = accountId;
        this.platform = platform;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null instead of throwing.
        return "VoiceAccountInfo{accountId=" + accountId + ", platform=" + platform + "}";
    }
}
