/*
 * Carries what a successful login hands back for signaling, an endpoint address and port, a token
 * and network settings, as an immutable value whose equality, hash and text form all cover the
 * same four fields.
 */
package com.ixtefen.android.vodka.model;

import java.util.Objects;

public class LoginResponseData {
    public final String signalingIP;
    public final int signalingPort;
    public final String token;
    public final VodkaNetConfigs netConfigs;

    public LoginResponseData(String ip, int port, String token, VodkaNetConfigs netConfigs) {
        this.signalingIP = ip;
        this.signalingPort = port;
        this.token = token;
        // A null netConfigs is swapped for a fresh default instance, so after construction this
        // field is never null and callers can read it without a check.
        this.netConfigs = netConfigs != null ? netConfigs : new VodkaNetConfigs();
    }

    @Override
    public boolean equals(Object o) {
        // The exact class is compared, not instanceof, so a subclass instance never equals a plain
        // LoginResponseData even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LoginResponseData that = (LoginResponseData) o;
        return signalingPort == that.signalingPort &&
               Objects.equals(signalingIP, that.signalingIP) &&
               Objects.equals(token, that.token) &&
               Objects.equals(netConfigs, that.netConfigs);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always give equal
        // hash codes.
        return Objects.hash(signalingIP, signalingPort, token, netConfigs);
    }

    @Override
    public String toString() {
        return "LoginResponseData{" +
               "signalingIP='" + signalingIP + '\'' +
               ", signalingPort=" + signalingPort +
               ", token='" + token + '\'' +
               ", netConfigs=" + netConfigs +
               '}';
    }
}
