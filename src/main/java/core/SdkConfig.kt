/*
 * Only SdkConfigBuilder.build makes an SdkConfig, copying the builder's fields once; toBuilder
 * copies them back so one value can change and a new config be built. A new field must be added to
 * the constructor, toBuilder and the builder, or toBuilder resets it to its default. Backup
 * settings live in a nested immutable BackupConfig with its own builder.
 */
package core

import core.AppContextHolder.SdkEnvironment

/**
 * Immutable SDK configuration. Changes go through [toBuilder] (and [toBackupBuilder] for the
 * backup part) and are stored with AppContextHolder.setConfig.
 */
class SdkConfig private constructor(b: SdkConfigBuilder) {
    val environment: SdkEnvironment = b.environment
    val applicationKey: String? = b.applicationKey
    val host: String? = b.host
    val oAuthHost: String? = b.oAuthHost
    val storageNamePrefix: String? = b.storageNamePrefix
    val facebookGraphApiVersion: String? = b.facebookGraphApiVersion
    val isLoadingIndicatorEnabled: Boolean = b.loadingIndicatorEnabled
    val refreshTokenInterval: Long = b.refreshTokenInterval
    val inspectTokenInterval: Long = b.inspectTokenInterval
    val isPermissionRationaleDialogEnabled: Boolean = b.permissionRationaleDialogEnabled
    val isDebugEnabled: Boolean = b.nativeDebugLogEnabled
    /**
     * toList copies the array, so changing it after build leaves this config unchanged.
     */
    val extraUserAgent: List<String> = b.extraUserAgent.toList()
    val isHideSensitiveLog: Boolean = b.hideSensitiveLog
    val backupConfig: BackupConfig = b.backupConfig

    fun toBuilder(): SdkConfigBuilder = SdkConfigBuilder().also {
        it.environment = environment
        it.applicationKey = applicationKey
        it.host = host
        it.oAuthHost = oAuthHost
        it.storageNamePrefix = storageNamePrefix
        it.facebookGraphApiVersion = facebookGraphApiVersion
        it.loadingIndicatorEnabled = isLoadingIndicatorEnabled
        it.refreshTokenInterval = refreshTokenInterval
        it.inspectTokenInterval = inspectTokenInterval
        it.permissionRationaleDialogEnabled = isPermissionRationaleDialogEnabled
        it.nativeDebugLogEnabled = isDebugEnabled
        // Copied into a new array, so edits to the builder's array cannot reach this config.
        it.extraUserAgent = extraUserAgent.toTypedArray()
        it.hideSensitiveLog = isHideSensitiveLog
        // BackupConfig has only vals, so the same instance is shared.
        it.backupConfig = backupConfig
    }

    /**
     * Starts from the current backup values. For example,
     * config.toBuilder().setBackupConfig(config.toBackupBuilder().setCloudBackupEnabled(false)).build()
     * keeps the local flag and file name and turns cloud backup off.
     */
    fun toBackupBuilder(): BackupConfigBuilder = BackupConfigBuilder()
        .setLocalBackupEnabled(backupConfig.isLocalBackupEnabled)
        .setCloudBackupEnabled(backupConfig.isCloudBackupEnabled)
        .setCustomExternalFileName(backupConfig.customExternalFileName)

    class BackupConfig(
        val isLocalBackupEnabled: Boolean,
        val isCloudBackupEnabled: Boolean,
        val customExternalFileName: String?,
    )

    class BackupConfigBuilder {
        // Defaults: both backups on and no custom file name.
        private var local = true
        private var cloud = true
        private var fileName: String? = null

        fun setLocalBackupEnabled(enabled: Boolean) = apply { local = enabled }
        fun setCloudBackupEnabled(enabled: Boolean) = apply { cloud = enabled }
        fun setCustomExternalFileName(name: String?) = apply { fileName = name }
        fun build() = BackupConfig(local, cloud, fileName)
    }

    class SdkConfigBuilder {
        /**
         * The fields are internal, so code outside this module changes the builder only through
         * the setters.
         */
        internal var environment = SdkEnvironment.PRODUCTION
        internal var applicationKey: String? = null
        internal var host: String? = null
        internal var oAuthHost: String? = null
        internal var storageNamePrefix: String? = null
        internal var facebookGraphApiVersion: String? = null
        internal var loadingIndicatorEnabled = true
        /**
         * 24 hours counted in milliseconds: 86,400,000.
         */
        internal var refreshTokenInterval = 24 * 60 * 60 * 1000L
        /**
         * 30 minutes counted in milliseconds: 1,800,000.
         */
        internal var inspectTokenInterval = 30 * 60 * 1000L
        internal var permissionRationaleDialogEnabled = true
        internal var nativeDebugLogEnabled = false
        internal var extraUserAgent: Array<String> = emptyArray()
        internal var hideSensitiveLog = false
        internal var backupConfig = BackupConfigBuilder().build()

        fun setEnvironment(value: SdkEnvironment) = apply { environment = value }
        fun setApplicationKey(value: String?) = apply { applicationKey = value }
        fun setHost(value: String?) = apply { host = value }
        fun setOAuthHost(value: String?) = apply { oAuthHost = value }
        fun setStorageNamePrefix(value: String?) = apply { storageNamePrefix = value }
        fun setFacebookGraphApiVersion(value: String?) = apply { facebookGraphApiVersion = value }
        fun setLoadingIndicatorEnabled(value: Boolean) = apply { loadingIndicatorEnabled = value }
        fun setRefreshTokenInterval(value: Long) = apply { refreshTokenInterval = value }
        fun setInspectTokenInterval(value: Long) = apply { inspectTokenInterval = value }
        fun setPermissionRationaleDialogEnabled(value: Boolean) = apply { permissionRationaleDialogEnabled = value }
        fun setNativeDebugLogEnabled(value: Boolean) = apply { nativeDebugLogEnabled = value }
        /**
         * Stores the array itself, so changes to it before build still reach the config.
         */
        fun setExtraUserAgent(value: Array<String>) = apply { extraUserAgent = value }
        fun setHideSensitiveLog(value: Boolean) = apply { hideSensitiveLog = value }
        /**
         * Builds the backup config at this call, so later changes to the passed builder are not
         * seen.
         */
        fun setBackupConfig(value: BackupConfigBuilder) = apply { backupConfig = value.build() }
        /**
         * Each call gives a fresh SdkConfig from the builder's current fields, so a builder can be
         * reused.
         */
        fun build() = SdkConfig(this)
    }
}
