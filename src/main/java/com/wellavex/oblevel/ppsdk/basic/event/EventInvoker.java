/*
 * Keeps a list of no-argument callbacks and runs them in registration order on invoke. The add,
 * remove and clear methods change the list while holding its lock. invoke copies the list under
 * the same lock before calling each handler, and logs any exception so the remaining handlers
 * still run.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventInvoker {
    private static final String Tag = "EventInvoker";

    private String _name = "";
    /**
     * Serves as the lock object in every method, so it must keep referring to this one list.
     */
    private List<IEventHandler> _handlers = new ArrayList<>();

    public EventInvoker() {
    }

    public EventInvoker(String name) {
        if (name != null && !name.isEmpty()) {
            _name = name;
        }
    }

    public void addHandler(IEventHandler handler) {
        synchronized (_handlers) {
            // Null and equal duplicates are dropped, so one handler runs at most once per invoke.
            if (handler != null && !_handlers.contains(handler)) {
                _handlers.add(handler);
            }
        }
    }

    public void removeHandler(IEventHandler handler) {
        synchronized (_handlers) {
            _handlers.remove(handler);
        }
    }

    public void clearHandlers() {
        synchronized (_handlers) {
            _handlers.clear();
        }
    }

    public void invoke() {
        List<IEventHandler> handlers;
        // 复制一份处理器列表再遍历，回调中增删处理器不会影响本次遍历
        synchronized (_handlers) {
            handlers = new ArrayList<>(_handlers);
        }
        for (IEventHandler handler : handlers) {
            try {
                handler.invoke();
            } catch (Exception e) {
                String message = "EventInvoker.invoke#"
                                 + " eventName: " + _name
                                 + ", " + e.getMessage();
                Log.e(Tag, message);
            }
        }
    }

}
