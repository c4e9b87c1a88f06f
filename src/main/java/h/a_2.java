/*
 * Reads the advertising id, provider package and limit-ad-tracking flag on one background thread,
 * and delivers them through a ListenableFuture. All reads share one static connection. b reuses it
 * while its binder is alive, otherwise binds the service h.e_2 picks, and stores it under a new id
 * each time. Each successful read schedules c thirty seconds later, and c unbinds only if no later
 * read has replaced the stored pair.
 */
package h;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Advertising id client: reads the id from the Advertising ID Provider that e_2 selects, over a
 * service connection (i.a_2) kept for 30 seconds after its last use.
 */
public class a_2 {
    /**
     * Example: with a read at 0 s and another at 20 s, the disconnect at 30 s finds the pair
     * replaced and does nothing, while the one at 50 s unbinds.
     */
    private static final long DISCONNECT_SECONDS = 30;
    /**
     * One daemon thread runs connects, reads and disconnects in order. They never run on the main
     * thread, where the binding callbacks arrive.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AdvertisingIdClient");
        t.setDaemon(true);
        return t;
    });

    /** A connection client with the id of its latest use. */
    abstract static class e_2 {
        abstract i.a_2 a();

        abstract long b();
    }

    /**
     * Read and written only inside the static synchronized methods b and c.
     */
    private static e_2 sConnectionPair;
    private static long sNextConnectionId;

    /** True when some installed package offers the provider service. */
    public static boolean d(Context context) {
        return !h.e_2.a(context.getPackageManager()).isEmpty();
    }

    /** Reads the id on a background thread; the future fails with the reason when it can't. */
    public static ListenableFuture<c_2> a(Context context) {
        // The connection outlives this call by up to 30 seconds, so it is bound with the
        // application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        final ResolvableFuture<c_2> future = ResolvableFuture.create();
        EXECUTOR.execute(() -> {
            try {
                e_2 pair = b(appContext);
                i.a_2 client = pair.a();
                c_2 info = c_2.a().b(client.b()).c(client.c()).d(client.a()).a();
                EXECUTOR.schedule(() -> c(pair), DISCONNECT_SECONDS, TimeUnit.SECONDS);
                future.set(info);
            } catch (Throwable t) {
                // Catches Throwable, so the future completes even on a runtime failure or a
                // RemoteException from the provider.
                future.setException(t);
            }
        });
        return future;
    }

    /** Reuses a live connection under a new id, or connects to the selected provider. */
    private static synchronized e_2 b(Context context) throws IOException {
        // A live binder is kept, but the pair is stored under a new id, so the disconnect
        // scheduled for the older pair no longer matches.
        if (sConnectionPair != null && sConnectionPair.a().e()) {
            sConnectionPair = new f_2(sConnectionPair.a(), ++sNextConnectionId);
            return sConnectionPair;
        }
        PackageManager pm = context.getPackageManager();
        ServiceInfo serviceInfo = h.e_2.e(h.e_2.a(pm), pm);
        if (serviceInfo == null) {
            throw new IOException("No compatible AndroidX Advertising ID Provider available.");
        }
        // The i.a_2 constructor binds and blocks for up to 10 seconds, which is why this runs only
        // on EXECUTOR.
        sConnectionPair = new f_2(new i.a_2(context, serviceInfo), ++sNextConnectionId);
        return sConnectionPair;
    }

    /** Disconnects unless the connection was used again since. */
    private static synchronized void c(e_2 pair) {
        // Clearing the stored pair makes the next read bind again.
        if (pair.equals(sConnectionPair)) {
            pair.a().d();
            sConnectionPair = null;
        }
    }
}
