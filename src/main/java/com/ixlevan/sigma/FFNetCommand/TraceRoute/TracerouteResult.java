/*
 * Wraps the target and the hop list for serialization. Gson writes both private fields under their
 * field names, so renaming either one changes the JSON. The list is the caller's own, stored and
 * returned without copying, so later changes to it show in toString.
 */
package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import com.google.gson.Gson;

import java.util.List;

/**
 * The hops of one trace, ordered by TTL. toString() is the JSON sent to Unity.
 */
public class TracerouteResult {
    private final String targetIp;
    private final List<TracerouteNodeResult> tracerouteNodeResults;

    public TracerouteResult(String targetIp, List<TracerouteNodeResult> tracerouteNodeResults) {
        this.targetIp = targetIp;
        this.tracerouteNodeResults = tracerouteNodeResults;
    }

    public List<TracerouteNodeResult> getTracerouteNodeResults() {
        return tracerouteNodeResults;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
