/*
 * Calls two public classes directly under Robolectric. The first test checks that
 * HandlerDispatchers builds an asynchronous handler on the main looper and that its main
 * dispatcher runs blocks there. The second checks that FlaggedList equality and hashing follow
 * both its items and its flag.
 */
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
        // Passing true must produce an asynchronous handler. Robolectric reflection reads the
        // private mAsynchronous field to confirm it.
        Handler handler = h8.HandlerDispatchers.createHandler(Looper.getMainLooper(), true);
        assertTrue(handler.getLooper() == Looper.getMainLooper() && org.robolectric.util.ReflectionHelpers.<Boolean>getField(handler, "mAsynchronous"));
        // A one-element array lets the lambda record that it ran.
        boolean[] ran = {false};
        h8.HandlerDispatchers.main.dispatch(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, () -> ran[0] = true);
        // The flag is checked only after TestSupport.idle(), so the block is not expected to run
        // inside the dispatch call itself.
        TestSupport.idle();
        assertTrue(ran[0]);
    }

    @Test
    public void flagAndListHolderComparesByValueAndSharesItsType() {
        i6.FlaggedList first = new i6.FlaggedList();
        i6.FlaggedList second = new i6.FlaggedList();
        first.items().add("x");
        // Equal items with different flags still compare unequal, so both fields take part in
        // equals.
        assertNotEquals(first, second);
        second.items().add("x");
        second.setFlagged(true);
        assertNotEquals(first, second);
        first.setFlagged(true);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // Every instance returns the very same type object, whose class maps back to FlaggedList.
        assertSame(first.getType(), second.getType());
        assertEquals(i6.FlaggedList.class, kotlin.jvm.JvmClassMappingKt.getJavaClass(first.getType().getKClass()));
    }
}
