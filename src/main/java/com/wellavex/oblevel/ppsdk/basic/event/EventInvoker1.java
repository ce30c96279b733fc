/*
 * Keeps a list of one-argument callbacks and passes the same value of type T to each, in
 * registration order, on invoke. The registration methods and the snapshot taken by invoke all
 * lock the list object. An exception from one handler is logged with the event name and argument
 * without stopping the others.
 */
package com.wellavex.oblevel.ppsdk.basic.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventInvoker1<T> {
    private static final String Tag = "EventInvoker1";

    private String _name = "";
    /**
     * Serves as the lock in every method, so it must keep referring to this one list.
     */
    private List<IEventHandler1<T>> _handlers = new ArrayList<>();

    public EventInvoker1() {
    }

    public EventInvoker1(String name) {
        if (name != null && !name.isEmpty()) {
            _name = name;
        }
    }

    public void addHandler(IEventHandler1<T> handler) {
        synchronized (_handlers) {
            // A handler equal to one already registered is ignored, as is null.
            if (handler != null && !_handlers.contains(handler)) {
                _handlers.add(handler);
            }
        }
    }

    public void removeHandler(IEventHandler1<T> handler) {
        synchronized (_handlers) {
            _handlers.remove(handler);
        }
    }

    public void clearHandlers() {
        synchronized (_handlers) {
            _handlers.clear();
        }
    }

    public void invoke(T arg) {
        List<IEventHandler1<T>> handlers;
        // 复制一份处理器列表再遍历，回调中增删处理器不会影响本次遍历
        synchronized (_handlers) {
            handlers = new ArrayList<>(_handlers);
        }
        for (IEventHandler1<T> handler : handlers) {
            try {
                handler.invoke(arg);
            } catch (Exception e) {
                String message = "EventInvoker1.invoke#"
                                 + " eventName: " + _name
                                 + ", arg: " + arg
                                 + ", " + e.getMessage();
                Log.e(Tag, message);
            }
        }
    }

}
