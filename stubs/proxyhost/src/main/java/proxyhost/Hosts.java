// Stands in for what both proxies share: a netty listener on the game port, the backend servers from their
// configuration, offline-mode player ids, and a console that reads lines on stdin.
package proxyhost;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

final class Hosts {
    /** The backends, as `name=host:port,...`; two on this machine unless set. */
    static final String BACKENDS = "proxyhost.backends";

    private Hosts() {
    }

    static Map<String, InetSocketAddress> backends() {
        Map<String, InetSocketAddress> found = new LinkedHashMap<>();
        for (String entry : System.getProperty(BACKENDS, "lobby=127.0.0.1:25566,survival=127.0.0.1:25567").split(",")) {
            String[] parts = entry.trim().split("[=:]");
            found.put(parts[0], new InetSocketAddress(parts[1], Integer.parseInt(parts[2])));
        }
        return found;
    }

    /**
     * The proxy's listener on 127.0.0.1. What a player sends first is the proxy's to read; this stand-in
     * speaks no Minecraft, so it drops the connection.
     */
    static Channel listen(int port) {
        Channel channel = new ServerBootstrap()
                .group(new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory()))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel child) {
                        child.pipeline().addLast("proxy", new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                ReferenceCountUtil.release(msg);
                                ctx.close();
                            }
                        });
                    }
                })
                .bind(new InetSocketAddress("127.0.0.1", port)).syncUninterruptibly().channel();
        System.out.println("Listening on " + channel.localAddress());
        return channel;
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Text without its '§' colour codes. */
    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    /** Each console line, split at spaces, until stdin ends (which counts as `stop`). */
    static void console(Consumer<String[]> line) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String read; (read = in.readLine()) != null; ) {
            if (read.isBlank()) continue;
            try {
                line.accept(read.trim().split(" ", -1));
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        line.accept(new String[]{"stop"});
    }

    static String[] rest(String[] words, int from) {
        return Arrays.copyOfRange(words, from, words.length);
    }
}
