/*
 * Checks EventInvoker2's dispatch rules with two typed arguments. Handlers run in the order added,
 * a handler added twice runs once, null is skipped, and a throwing handler doesn't stop later
 * ones. After removeHandler, the handler is gone from the next invoke.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventInvokerTest
{
    @Test
    public void handlersRunInOrderOnceEachPastAThrowingOne()
    {
        List<String> calls = new ArrayList<>();
        EventInvoker2<String, Integer> invoker = new EventInvoker2<>("table");
        IEventHandler2<String, Integer> first = (name, seat) -> calls.add("first " + name + seat);
        invoker.addHandler(first);
        invoker.addHandler(null);
        invoker.addHandler(first);
        invoker.addHandler((name, seat) -> {
            throw new IllegalStateException("handler failed");
        });
        invoker.addHandler((name, seat) -> calls.add("last " + name + seat));

        invoker.invoke("seat", 3);
        invoker.removeHandler(first);
        invoker.invoke("seat", 4);

        // first runs once for seat 3 despite two adds, and no longer runs for seat 4 after a
        // single remove.
        assertEquals("[first seat3, last seat3, last seat4]", calls.toString());
    }
}
