package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Public calls that nothing in the app uses yet still work when called. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Test
    public void mainHandlerDispatcherRunsOnTheMainLooper() {
        Handler handler = h8.e_2.a(Looper.getMainLooper(), true);
        assertTrue(handler.getLooper() == Looper.getMainLooper() && org.robolectric.util.ReflectionHelpers.<Boolean>getField(handler, "mAsynchronous"));
        boolean[] ran = {false};
        h8.e_2.a.dispatch(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, () -> ran[0] = true);
        TestSupport.idle();
        assertTrue(ran[0]);
    }

    @Test
    public void flagAndListHolderComparesByValueAndSharesItsType() {
        i6.j_2 first = new i6.j_2();
        i6.j_2 second = new i6.j_2();
        first.a().add("x");
        assertNotEquals(first, second);
        second.a().add("x");
        second.c(true);
        assertNotEquals(first, second);
        first.c(true);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertSame(first.getType(), second.getType());
        assertEquals(i6.j_2.class, kotlin.jvm.JvmClassMappingKt.getJavaClass(first.getType().getKClass()));
    }
}
