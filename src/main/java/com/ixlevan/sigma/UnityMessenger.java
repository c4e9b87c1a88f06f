/*
 * Adapts the webview library's messenger interface to FFMainActivity.FFSendToUnity through one
 * lazily created shared instance, so webview messages pass the same activity and teardown checks.
 */
package com.ixlevan.sigma;

import com.ixtefen.unity.webview.IUnityMessenger;

class UnityMessenger implements IUnityMessenger {
    public static UnityMessenger I() {
        if (_I == null) {
            _I = new UnityMessenger();
        }

        return _I;
    }

    @Override
    public void Send(String gameObject, String method, String param) {
        FFMainActivity.FFSendToUnity(gameObject, method, param);
    }

    private static UnityMessenger _I;
}
