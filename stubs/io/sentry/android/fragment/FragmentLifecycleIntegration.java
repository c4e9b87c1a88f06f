// Stand-in for io.sentry:sentry-android-fragment's FragmentLifecycleIntegration (no served version
// fits sentry-android-core 7.14). It keeps the constructor SentryInitializer calls and registers
// as an integration that records nothing.
package io.sentry.android.fragment;

import android.app.Application;

import io.sentry.IHub;
import io.sentry.Integration;
import io.sentry.SentryOptions;

public final class FragmentLifecycleIntegration implements Integration {
    public FragmentLifecycleIntegration(Application application, boolean enableFragmentLifecycleBreadcrumbs,
                                        boolean enableAutoFragmentLifecycleTracing) {
    }

    @Override
    public void register(IHub hub, SentryOptions options) {
    }
}
