/*
 * Binds to the provider service and makes its two calls by hand with Parcels. The constructor
 * waits up to 10 seconds for onServiceConnected to pass the binder through a one-slot queue. It
 * must therefore run off the main thread, where that callback is delivered. b and c each make one
 * synchronous transaction, d unbinds, and e reports whether the binder is still usable.
 */
package i;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Service connection to an Advertising ID Provider. The constructor binds and waits up to 10
 * seconds for the service; the id and limit-ad-tracking flag are then read over its binder
 * interface (androidx.ads.identifier.provider.IAdvertisingIdService).
 */
public class a_2 implements ServiceConnection {
    private static final String DESCRIPTOR = "androidx.ads.identifier.provider.IAdvertisingIdService";
    /**
     * AIDL numbers an interface's methods from FIRST_CALL_TRANSACTION in declaration order, so
     * these codes must match the provider's interface.
     */
    private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1;

    private final Context context;
    private final String packageName;
    private final BlockingQueue<IBinder> connected = new LinkedBlockingQueue<IBinder>(1);
    /**
     * Volatile, because onServiceDisconnected clears it on the main thread while calls read it on
     * the caller's thread.
     */
    private volatile IBinder binder;

    public a_2(Context context, ServiceInfo serviceInfo) throws IOException {
        this.context = context;
        this.packageName = serviceInfo.packageName;
        Intent intent = new Intent("androidx.ads.identifier.provider.GET_AD_ID").setClassName(serviceInfo.packageName, serviceInfo.name);
        // BIND_AUTO_CREATE starts the service if it is not running. false means nothing was bound,
        // so there is nothing to undo.
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Connection failure");
        }
        try {
            binder = connected.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. binder stays null, so the timeout path below runs.
            Thread.currentThread().interrupt();
        }
        if (binder == null) {
            // Unbinds before throwing, so a binding that connects late is not left registered.
            d();
            throw new IOException("Timed out connecting to the Advertising ID Provider");
        }
    }

    /** The provider's package name. */
    public String a() {
        return packageName;
    }

    /** The advertising id. */
    public String b() throws RemoteException {
        Parcel reply = call(TRANSACTION_GET_ID);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    /** Whether the user limits ad tracking. */
    public boolean c() throws RemoteException {
        Parcel reply = call(TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED);
        try {
            // The boolean travels as an int, and any non-zero value means true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    /** Unbinds; the client can't be used afterwards. */
    public void d() {
        binder = null;
        try {
            // unbindService throws when nothing is bound, for example on a second call. Ignoring
            // it lets d run more than once.
            context.unbindService(this);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /** Connected and the provider process alive. */
    public boolean e() {
        IBinder b = binder;
        return b != null && b.isBinderAlive();
    }

    /**
     * The returned reply belongs to the caller, which recycles it. On failure it is recycled here,
     * and data is recycled in every case.
     */
    private Parcel call(int code) throws RemoteException {
        IBinder b = binder;
        if (b == null) throw new RemoteException("Advertising ID Provider disconnected");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            b.transact(code, data, reply, 0);
            // Rethrows an exception that the service wrote into the reply.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        connected.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing binder makes e false, so h.a_2's next read binds again.
        binder = null;
    }
}
