// Stand-in for a Play Games services v2 binder interface (play-services-games-v2 is not served):
// the service FetchRecallStateCall reads the recall state from. Only the member it calls.
package r3;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A binder interface with one call, which may throw RemoteException.
 */
public interface k_2 extends IInterface {
    Object W1() throws RemoteException;
}
