/*
 * Runs one TTL-limited ping per hop on a fixed pool and reports once through TracerouteCallback.
 * run resolves the target and submits one batch of probe tasks at a time, collecting their results
 * in TTL order. Collection stops at the first node marked final. Each probe parses ping's output
 * into a node; a hop other than the target gets a second, unlimited ping for its delay. Any
 * exception ends the trace as CMD_STATUS_FAILED, but the nodes gathered so far are still reported.
 */
package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traceroute through the system ping: one ICMP echo per TTL ("ping -c 1 -W 1 -t ttl"); the hop is
 * the address that answers "time to live exceeded", or the target itself when it replies. Up to
 * threadSize TTLs are probed at once, batch after batch, until the target answers or MAX_HOP is
 * passed. A hop's delay comes from a plain ping to that hop.
 */
public class Traceroute implements Runnable {
    private static final int MAX_HOP = 30;
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9A-Fa-f.:]+)");
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+)");

    public static class Config {
        private final String targetIp;
        /**
         * Always at least 1 after setThreadSize. It serves both as the pool size and as the batch
         * length.
         */
        private int threadSize = 1;

        public Config(String targetIp) {
            this.targetIp = targetIp;
        }

        public Config setThreadSize(int threadSize) {
            this.threadSize = Math.max(1, threadSize);
            return this;
        }
    }

    private final Config config;
    private final TracerouteCallback callback;

    public Traceroute(Config config, TracerouteCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<TracerouteNodeResult> nodes = new ArrayList<TracerouteNodeResult>();
        ExecutorService pool = Executors.newFixedThreadPool(config.threadSize);
        UCommandStatus status = UCommandStatus.CMD_STATUS_SUCCESSFUL;
        try {
            // targetIp may be a host name, and a lookup failure lands in the catch with an empty
            // node list. Probes compare the addresses they see against ip, the resolved address.
            final String ip = InetAddress.getByName(config.targetIp).getHostAddress();
            boolean reached = false;
            // With threadSize 4 the batches are TTLs 1-4, 5-8 and so on up to 25-28, then 29-30,
            // because the inner loop stops at MAX_HOP.
            for (int first = 1; first <= MAX_HOP && !reached; first += config.threadSize) {
                List<Future<TracerouteNodeResult>> batch = new ArrayList<Future<TracerouteNodeResult>>();
                for (int ttl = first; ttl < first + config.threadSize && ttl <= MAX_HOP; ttl++) {
                    final int hop = ttl;
                    batch.add(pool.submit(() -> probe(ip, hop)));
                }
                for (Future<TracerouteNodeResult> f : batch) {
                    // get blocks in TTL order, so nodes stay sorted even when later probes finish
                    // first. An exception thrown inside a probe surfaces here as an
                    // ExecutionException.
                    TracerouteNodeResult node = f.get();
                    nodes.add(node);
                    if (node.isFinalRoute) {
                        reached = true;
                        // Later TTLs of this batch have already been probed, but their results are
                        // dropped, and the outer loop condition then ends the trace.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            status = UCommandStatus.CMD_STATUS_FAILED;
        } finally {
            // shutdownNow interrupts any probes still running, such as the rest of a batch after
            // the target answered.
            pool.shutdownNow();
        }
        // This line is always reached, so the callback fires exactly once, on the thread that
        // called run.
        callback.onTracerouteFinish(new TracerouteResult(config.targetIp, nodes), status);
    }

    private static TracerouteNodeResult probe(String ip, int ttl) throws IOException, InterruptedException {
        List<String> lines = ping(ip, ttl);
        for (String line : lines) {
            Matcher time = TIME.matcher(line);
            // An echo reply means the target itself answered at this TTL, so the hop is recorded
            // as ip with the reply's time. For example, time=12.3 gives 12.3, and time<1 gives 1.
            if (line.contains("bytes from") && time.find()) {
                return new TracerouteNodeResult(ttl, ip, Float.parseFloat(time.group(1)), true);
            }
            Matcher from = FROM.matcher(line);
            if (from.find()) {
                String hopIp = from.group(1).replaceAll(":$", "");
                // A hop whose address equals the target also marks the node final and ends the
                // trace.
                return new TracerouteNodeResult(ttl, hopIp, delay(hopIp), hopIp.equals(ip));
            }
        }
        // No reply and no From line within ping's wait gives an anonymous hop.
        return new TracerouteNodeResult(ttl, "*", -1, false);
    }

    private static float delay(String ip) throws IOException, InterruptedException {
        // ttl 0 omits -t, so this is an ordinary ping to the hop. No reply gives -1.
        for (String line : ping(ip, 0)) {
            Matcher time = TIME.matcher(line);
            if (line.contains("bytes from") && time.find())
                return Float.parseFloat(time.group(1));
        }
        return -1;
    }

    /** Runs one ping (with this TTL when ttl > 0) and returns its output lines. */
    private static List<String> ping(String ip, int ttl) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>();
        cmd.add("ping");
        cmd.add("-c");
        cmd.add("1");
        cmd.add("-W");
        cmd.add("1");
        if (ttl > 0) {
            // For ttl 5 the command is ping -c 1 -W 1 -t 5 followed by the address.
            cmd.add("-t");
            cmd.add(String.valueOf(ttl));
        }
        cmd.add(ip);
        // stderr is merged into stdout, so error text is scanned by the same parsing loops.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        // All output is read before waiting for exit, so the process cannot stall on a full pipe.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null)
                lines.add(line);
        } finally {
            // After end of output the process gets up to 3 seconds to exit before it is destroyed.
            if (!process.waitFor(3, TimeUnit.SECONDS))
                process.destroy();
        }
        return lines;
    }
}
