/*
 * Receives the finished trace and its status exactly once, from the thread that ran Traceroute.
 */
package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

public interface TracerouteCallback {
    void onTracerouteFinish(TracerouteResult result, UCommandStatus status);
}
