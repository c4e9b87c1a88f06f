/*
 * Immutable hop record built by Traceroute's probe. isFinalRoute marks the node where the trace
 * stops, and is set when the target replied or when the hop's address equals the target.
 */
package com.ixlevan.sigma.FFNetCommand.TraceRoute;

/**
 * One hop: the address that answered the probe with this TTL ("*" when none did) and the round
 * trip in milliseconds (-1 when unknown).
 */
public class TracerouteNodeResult {
    public final int hop;
    public final String routeIp;
    public final float delay;
    public final boolean isFinalRoute;

    public TracerouteNodeResult(int hop, String routeIp, float delay, boolean isFinalRoute) {
        this.hop = hop;
        this.routeIp = routeIp;
        this.delay = delay;
        this.isFinalRoute = isFinalRoute;
    }
}
