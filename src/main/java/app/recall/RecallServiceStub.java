/*
 * Turns a binder into a RecallService2. A null binder gives null, and a same-process object
 * registered under the descriptor is returned directly. Any other binder is wrapped in a
 * RecallServiceProxy.
 */
package app.recall;

import android.os.IBinder;
import android.os.IInterface;

public abstract class RecallServiceStub extends InterfaceStub implements RecallService2 {
    public static RecallService2 asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.games.internal.recall.IRecallService");
        if (iInterface instanceof RecallService2) {
            return (RecallService2) iInterface;
        }
        return new RecallServiceProxy(binder);
    }

    protected RecallServiceStub() {
        super(null);
    }
}
