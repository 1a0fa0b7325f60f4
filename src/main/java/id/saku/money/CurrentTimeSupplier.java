package id.saku.money;

import f5.a_2;
import g5.k_2;

/**
 * Supplies wall-clock milliseconds to the store. It holds no state, so one shared instance serves
 * all callers.
 */
final class CurrentTimeSupplier extends k_2 implements a_2 {
    public static final CurrentTimeSupplier instance = new CurrentTimeSupplier();

    CurrentTimeSupplier() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long e() {
        return System.currentTimeMillis();
    }
}
