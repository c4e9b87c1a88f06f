/*
 * Send takes the target game object, the method to call on it and one string argument.
 */
package com.soldanor.freefireth.mambetwrapper;

/**
 * Hands a message to a Unity game object; MambetWrapper sends all its results through it.
 */
public interface IUnityMessenger {
    void Send(String gameObject, String method, String param);
}
