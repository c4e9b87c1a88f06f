package com.ixtefen.sdk.android.jsInterface

/** The SDK's JavaScript interface, listed by MSDKInitializer. */
class MSDKJsInterface
