package com.ixtefen.sdk.android.jsInterface

/** The web view's JavaScript interface, listed by MSDKInitializer. */
class WebViewJsInterface
