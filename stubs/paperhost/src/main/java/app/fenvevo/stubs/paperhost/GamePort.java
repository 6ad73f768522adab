// Stands in for a Paper server's game port: a netty listener whose new connections go to Paper's
// channel initialize listeners, then to a handler that takes (and drops) what a client sends.
package app.fenvevo.stubs.paperhost;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import io.netty.util.ReferenceCountUtil;

import java.io.Closeable;
import java.net.InetSocketAddress;

public final class GamePort implements Closeable {
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ChannelFuture bound;

    /** Listens on 127.0.0.1:[port] (0: any free port) and records the channel in [core]. */
    public GamePort(HostServer.Core core, int port) throws InterruptedException {
        bound = new ServerBootstrap()
            .group(group)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel channel) {
                    channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) {
                            // The game itself is not here: whatever reaches the server is dropped.
                            if (msg instanceof ByteBuf) ReferenceCountUtil.release(msg);
                            else ctx.fireChannelRead(msg);
                        }
                    });
                    ChannelInitializeListenerHolder.callListeners(channel);
                }
            })
            .bind(new InetSocketAddress("127.0.0.1", port))
            .sync();
        core.listening.add(bound);
    }

    public int port() { return ((InetSocketAddress) bound.channel().localAddress()).getPort(); }

    @Override
    public void close() {
        bound.channel().close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }
}
