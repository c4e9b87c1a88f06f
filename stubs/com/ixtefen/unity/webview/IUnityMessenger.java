// Stand-in for the Unity web-view plugin's messenger interface (the plugin is not in the tree).
package com.ixtefen.unity.webview;

public interface IUnityMessenger {
    void Send(String gameObject, String method, String param);
}
