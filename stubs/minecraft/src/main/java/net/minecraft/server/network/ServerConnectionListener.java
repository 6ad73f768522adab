// Stands in for Minecraft's net.minecraft.server.network.ServerConnectionListener: the netty
// channel the game listens on. Connections are accepted and what they send is dropped; the
// game's own protocol is not spoken.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConnectionListener {
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    /** Binds [address]:[port] and answers the address bound, which tells the port when 0 was asked. */
    public InetSocketAddress startTcpServerListener(InetAddress address, int port) {
        ChannelFuture bound = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                    }
                })
                .bind(address, port)
                .syncUninterruptibly();
        channels.add(bound);
        return (InetSocketAddress) bound.channel().localAddress();
    }

    public void stop() {
        for (ChannelFuture future : channels) future.channel().close().syncUninterruptibly();
        group.shutdownGracefully().syncUninterruptibly();
    }
}
