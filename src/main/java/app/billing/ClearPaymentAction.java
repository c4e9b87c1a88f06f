/*
 * Zero-argument function that calls l_2.a() and then returns null as its result.
 */
package app.billing;

import com.ixtefen.sdk.android.payment.l_2;

import kotlin.jvm.functions.Function0;

public final class ClearPaymentAction implements Function0<Object> {
    @Override
    public final Object invoke() {
        l_2.a();
        return null;
    }
}
