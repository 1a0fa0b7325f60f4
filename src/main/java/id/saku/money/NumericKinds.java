/*
 * Reports the first numeric kind, at or wider than the requested one, that a value fits.
 */
package id.saku.money;

import java.util.Objects;

public abstract class NumericKinds {
    /**
     * as must be 0 to 4, and 4 always returns -2; null gives -1 and a non-number gives -2. A Long
     * with as 0 returns 1, and an Integer with as 1 returns 3.
     */
    public static int numericKind(Object value, int as) {
        Objects.checkIndex(as, 5);
        if (value == null) {
            return -1;
        }
        // Cases fall through on purpose: each kind also accepts the wider ones after it.
        switch (as) {
            case 0:
                if (value instanceof Integer) {
                    return 0;
                }
            case 1:
                if (value instanceof Long) {
                    return 1;
                }
            case 2:
                if (value instanceof Double) {
                    return 2;
                }
            case 3:
                return value instanceof Number ? 3 : -2;
            default:
                return -2;
        }
    }
}
