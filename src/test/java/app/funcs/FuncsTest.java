/*
 * Pins the rules of the small value types and of the main-thread scope. SynchronizedLazy must
 * compute once, keep a null result and retry after a throw, and ServiceLoaderHolder must hold
 * exactly one PlatformService, on which MainActivity lazily builds one scope. Result, Failure,
 * Pair and Version are checked for equality, hashing and text.
 */
package app.funcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltefen.beltefen_calendar.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.coroutine.CoroutineScopeImpl;
import app.coroutine.ServiceLoaderHolder;
import platform.PlatformService;

/** The utility rules of app.funcs and app.coroutine. */
@RunWith(RobolectricTestRunner.class)
public class FuncsTest {

    @Test
    public void synchronizedLazyComputesOnceKeepsNullAndRetriesAfterThrow() {
        int[] calls = {0};
        // The first call throws and leaves the value unset, so the next getValue runs the
        // initializer again and gets null; null counts as set, so the third getValue reuses it and
        // calls stays at 2.
        SynchronizedLazy lazy = new SynchronizedLazy(() -> {
            if (++calls[0] == 1) {
                throw new IllegalStateException("not yet");
            }
            return null;
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNull(lazy.getValue());
        assertNull(lazy.getValue());
        assertEquals(2, calls[0]);
        assertEquals("null", lazy.toString());
    }

    @Test
    public void mainActivityLazyStateIsOneScopeOnTheOnePlatformService() {
        assertEquals(1, ServiceLoaderHolder.services.size());
        assertTrue(ServiceLoaderHolder.services.get(0) instanceof PlatformService);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        CoroutineScopeImpl state = (CoroutineScopeImpl) activity.lazyState.getValue();
        assertSame(ServiceLoaderHolder.services.get(0), state.getContext());
        // The same instance on the second getValue shows the state is built once per activity.
        assertSame(state, activity.lazyState.getValue());
    }

    @Test
    public void resultFailurePairAndVersionRules() {
        IllegalStateException e = new IllegalStateException("x");
        assertSame(e, Result.exceptionOrNull(new Failure(e)));
        // Only a bare Failure yields its exception; a Result wrapping a Failure, or null, yields
        // null.
        assertNull(Result.exceptionOrNull(new Result(new Failure(e))));
        assertNull(Result.exceptionOrNull(null));
        assertEquals("Failure(" + e + ")", new Result(new Failure(e)).toString());
        assertEquals("Success(null)", new Result(null).toString());
        assertEquals(new Result(null), new Result(null));
        assertEquals(new Failure(e), new Failure(e));
        // Two failures are equal only when they hold the same exception object, even when type and
        // message match.
        assertNotEquals(new Failure(e), new Failure(new IllegalStateException("x")));

        // Parts are compared with null-safe equals, so a separately built "2" matches; swapping
        // the parts breaks equality, and two nulls hash to 0.
        assertEquals(new Pair(null, "2"), new Pair(null, new String("2")));
        assertNotEquals(new Pair("1", null), new Pair(null, "1"));
        assertEquals(0, new Pair(null, null).hashCode());
        assertEquals("(null, 2)", new Pair(null, 2).toString());

        assertEquals(new Version(), Version.CURRENT);
        assertEquals(0, Version.CURRENT.compareTo(new Version()));
    }
}
