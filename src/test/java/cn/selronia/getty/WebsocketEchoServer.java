// 测试用替身：代替远程 WebSocket 服务器，在 127.0.0.1 上把收到的文本帧原样发回。
package cn.selronia.getty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;

/**
 * WebSocket 回显服务器
 */
class WebsocketEchoServer {
    /**
     * 在 127.0.0.1 上启动
     * @param group 线程组
     * @param port 端口
     * @param path WebSocket 路径
     * @param sslCtx 为 null 时不加密
     * @throws InterruptedException 中断
     */
    static void start(EventLoopGroup group, int port, String path, SslContext sslCtx) throws InterruptedException {
        new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // With an SslContext, the TLS handler goes first so the HTTP codec sees
                        // decrypted bytes.
                        if (sslCtx != null) {
                            ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                        }
                        // The pipeline decodes HTTP, aggregates requests of at most 65536 bytes
                        // for the handshake, completes the handshake on path, and only then passes
                        // text frames to the last handler.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler(path),
                                new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
                                        // Replies with a new frame carrying the same text;
                                        // SimpleChannelInboundHandler releases the received frame
                                        // after channelRead0 returns.
                                        ctx.writeAndFlush(new TextWebSocketFrame(frame.text()));
                                    }
                                });
                    }
                })
                .bind("127.0.0.1", port).sync();
    }
}
