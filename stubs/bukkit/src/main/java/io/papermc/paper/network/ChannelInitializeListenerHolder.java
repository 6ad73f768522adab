// Stand-in for Paper's ChannelInitializeListenerHolder (reached by reflection): the listeners
// the server tells of each new connection, by key.
package io.papermc.paper.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;

public final class ChannelInitializeListenerHolder {
    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    private ChannelInitializeListenerHolder() {
    }

    public static void addListener(Key key, ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(Key key) {
        LISTENERS.remove(key);
    }

    /** What the server does with each connection it accepts: tells every listener. */
    public static void callListeners(io.netty.channel.Channel channel) {
        for (ChannelInitializeListener listener : LISTENERS.values()) listener.afterInitChannel(channel);
    }
}
