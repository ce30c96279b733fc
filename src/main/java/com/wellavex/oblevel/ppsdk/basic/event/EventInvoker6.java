/*
 * Keeps a list of six-argument callbacks and forwards arg0 through arg5 to each one in
 * registration order when invoke is called. All methods that change the list, and the copy made by
 * invoke, synchronize on the list itself, while the callbacks run on that copy outside the lock. A
 * handler that throws an Exception is logged with the event name and all six arguments, and the
 * next handler still runs.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventInvoker6<T0, T1, T2, T3, T4, T5> {
    private static final String Tag = "EventInvoker6";

    private String _name = "";
    private List<IEventHandler6<T0, T1, T2, T3, T4, T5>> _handlers = new ArrayList<>();

    public EventInvoker6() {
    }

    /**
     * Only a non-null, non-empty name replaces the default empty string, and it appears only in
     * error logs.
     */
    public EventInvoker6(String name) {
        if (name != null && !name.isEmpty()) {
            _name = name;
        }
    }

    public void addHandler(IEventHandler6<T0, T1, T2, T3, T4, T5> handler) {
        synchronized (_handlers) {
            if (handler != null && !_handlers.contains(handler)) {
                _handlers.add(handler);
            }
        }
    }

    public void removeHandler(IEventHandler6<T0, T1, T2, T3, T4, T5> handler) {
        synchronized (_handlers) {
            _handlers.remove(handler);
        }
    }

    public void clearHandlers() {
        synchronized (_handlers) {
            _handlers.clear();
        }
    }

    public void invoke(T0 arg0, T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5) {
        List<IEventHandler6<T0, T1, T2, T3, T4, T5>> handlers;
        // 复制一份处理器列表再遍历，回调中增删处理器不会影响本次遍历
        synchronized (_handlers) {
            handlers = new ArrayList<>(_handlers);
        }
        for (IEventHandler6<T0, T1, T2, T3, T4, T5> handler : handlers) {
            try {
                handler.invoke(arg0, arg1, arg2, arg3, arg4, arg5);
            } catch (Exception e) {
                String message = "EventInvoker6.invoke#"
                                 + " eventName: " + _name
                                 + ", arg0: " + arg0
                                 + ", arg1: " + arg1
                                 + ", arg2: " + arg2
                                 + ", arg3: " + arg3
                                 + ", arg4: " + arg4
                                 + ", arg5: " + arg5
                                 + ", " + e.getMessage();
                Log.e(Tag, message);
            }
        }
    }

}
