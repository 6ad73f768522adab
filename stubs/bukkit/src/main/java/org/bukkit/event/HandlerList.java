// Stand-in for the Bukkit API's HandlerList: the listeners registered for one kind of event.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    /** The listeners registered here, in order. */
    public List<Listener> getListeners() {
        return List.copyOf(listeners);
    }

    /** Takes [listener] off every handler list. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.listeners.remove(listener);
    }
}
