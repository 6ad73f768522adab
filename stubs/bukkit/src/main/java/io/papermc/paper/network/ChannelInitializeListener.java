// Stand-in for Paper's ChannelInitializeListener (reached by reflection): told of each new connection.
package io.papermc.paper.network;

import io.netty.channel.Channel;

public interface ChannelInitializeListener {
    void afterInitChannel(Channel channel);
}
