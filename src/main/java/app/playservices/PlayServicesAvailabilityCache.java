/*
 * Caches Google Play services availability results, keyed by the minimum APK version a client
 * needs, so a repeated check for the same version skips the availability call. resolveErrorCode
 * first reads the cache. On a miss it tries, under the cache's lock, to infer success from a
 * higher version already cached as available, and only after that asks GoogleApiAvailabilityLight.
 * Whatever it finds is stored for that version. Every read and write locks errorCache, and
 * clearCache empties it so that later calls check again.
 */
package app.playservices;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

public final class PlayServicesAvailabilityCache {
    /**
     * Maps a minimum APK version to the result last found for it: 0 means available, and other
     * values are codes returned by the availability check. A lookup result of -1 is read as "not
     * cached".
     */
    private final SparseIntArray errorCache;
    private GoogleApiAvailabilityLight availability;

    public PlayServicesAvailabilityCache(GoogleApiAvailabilityLight availabilityLight) {
        this.errorCache = new SparseIntArray();
        Preconditions.checkNotNull(availabilityLight);
        this.availability = availabilityLight;
    }

    public final int resolveErrorCode(Context context, Api.Client client) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(client);
        // When client.requiresGooglePlayServices() is false, this returns 0 with no check and no cache entry.
        if (!client.requiresGooglePlayServices()) {
            return 0;
        }
        int minVersion = client.getMinApkVersion();
        int cachedErrorCode = getCachedErrorCode(context, minVersion);
        // Example: if version 11000 was cached earlier with code 2, the call returns 2 here
        // without taking the lock a second time or checking again.
        if (cachedErrorCode != -1) {
            return cachedErrorCode;
        }
        synchronized (this.errorCache) {
            // A higher version already cached as available implies this one is available too.
            int i = 0;
            while (true) {
                if (i >= this.errorCache.size()) {
                    cachedErrorCode = -1;
                    break;
                }
                int keyAt = this.errorCache.keyAt(i);
                // Example: with 12000 cached as 0 and minVersion 11000, key 12000 is greater than
                // 11000 and holds 0, so the result is 0 without a call. A lower key such as 10000,
                // or a nonzero code stored for 12000, is passed over.
                if (keyAt <= minVersion || this.errorCache.get(keyAt) != 0) {
                    i++;
                } else {
                    cachedErrorCode = 0;
                    break;
                }
            }
            if (cachedErrorCode == -1) {
                cachedErrorCode = this.availability.isGooglePlayServicesAvailable(context, minVersion);
            }
            // The result is stored under minVersion whether it was inferred or freshly checked, so
            // the next call for this version hits the fast path.
            this.errorCache.put(minVersion, cachedErrorCode);
        }
        return cachedErrorCode;
    }

    public final void clearCache() {
        synchronized (this.errorCache) {
            this.errorCache.clear();
        }
    }

    /**
     * The parameter is used as a version key, not as an error code. The method returns the result
     * cached for that minimum version, or -1 when none is stored.
     */
    public final int getCachedErrorCode(Context context, int errorCode) {
        int i;
        synchronized (this.errorCache) {
            i = this.errorCache.get(errorCode, -1);
        }
        return i;
    }
}
