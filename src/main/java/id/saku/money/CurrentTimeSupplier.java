/*
 * Wraps System.currentTimeMillis as a no-argument function, so the one shared instance can be
 * passed wherever a clock function is expected, as NotificationInbox.getStore does.
 */
package id.saku.money;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class CurrentTimeSupplier extends FunctionReferenceImpl implements Function0 {
    public static final CurrentTimeSupplier instance = new CurrentTimeSupplier();

    CurrentTimeSupplier() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis();
    }
}
