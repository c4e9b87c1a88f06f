/*
 * An immutable settings object built through its nested Builder. Each setter stores one value and
 * returns the same Builder, so calls chain, and build() copies the builder's current fields into a
 * new VodkaConfig. Nothing is validated. Strings default to empty, serverId to 0 and debug to
 * false, so an unset value arrives as one of these; a field is null only if a setter was given
 * null. A Builder can be reused, and later setter calls do not change configs it already built.
 */
package com.ixtefen.android.vodka.model;

/**
 * Host settings of the voice SDK: the login server, app credentials and logging.
 */
public class VodkaConfig {
    private final String serverUrl;
    private final String appKey;
    private final String appSecret;
    private final int serverId;
    private final String region;
    private final int logLevel;
    private final boolean debug;

    private VodkaConfig(Builder b) {
        this.serverUrl = b.serverUrl;
        this.appKey = b.appKey;
        this.appSecret = b.appSecret;
        this.serverId = b.serverId;
        this.region = b.region;
        this.logLevel = b.logLevel;
        this.debug = b.debug;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getServerId() {
        return serverId;
    }

    public String getRegion() {
        return region;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class Builder {
        private String serverUrl = "";
        private String appKey = "";
        private String appSecret = "";
        private int serverId;
        private String region = "";
        /**
         * Defaults to Info's value, 2. setLogLevel stores any int as given;
         * VodkaLogLevel.normalize would clamp, for example, 9 to 5 and -1 to 0.
         */
        private int logLevel = VodkaLogLevel.Info.getValue();
        private boolean debug;

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setServerId(int serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public VodkaConfig build() {
            return new VodkaConfig(this);
        }
    }
}
