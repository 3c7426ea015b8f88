/*
 * Builds the Netty pipeline for a client or a server from three parts: an optional decoder, an
 * optional encoder, then a final handler. The final handler turns channel events into the owner's
 * onOpen, onMessage, onClose and onError callbacks. Handlers are appended with addLast, so inbound
 * data passes the decoder before reaching the event handler. Server connections are registered in
 * the channel service on activation and removed on deactivation, and one wrapper serves every
 * callback of that connection.
 */
package cn.selronia.getty;

import cn.selronia.getty.channel.IChannel;
import cn.selronia.getty.client.AbstractClient;
import cn.selronia.getty.client.base.ClientBaseDecoderHandler;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;
import cn.selronia.getty.server.AbstractServer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;

import java.util.List;

/**
 * 管道初始化：解码、编码、连接事件
 */
public class InitBaseChannel {
    /**
     * 初始化管道
     * @param pipeline 管道
     * @param server 客户端或服务端
     */
    public static void initChannel(ChannelPipeline pipeline, IServer server) {
        // The client check runs first; an owner that is neither client nor server gets no handlers
        // at all.
        if (server instanceof AbstractClient) {
            AbstractClient client = (AbstractClient) server;
            if (null != client.getDecoder()) {
                ClientBaseDecoderHandler decoderHandler = new ClientBaseDecoderHandler();
                GettyCommon.init(decoderHandler, client);
                pipeline.addLast(decoderHandler);
            }
            addEncoder(pipeline, client.getEncoder());
            pipeline.addLast(clientHandler(client));
        } else if (server instanceof AbstractServer) {
            AbstractServer<?> abstractServer = (AbstractServer<?>) server;
            IDecoder<Object, Object> decoder = abstractServer.getDecoder();
            if (null != decoder) {
                pipeline.addLast(new MessageToMessageDecoder<Object>() {
                    @Override
                    protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
                        Object data = decoder.decode(msg);
                        // A null result drops the message, so the event handler never sees it.
                        if (null != data) {
                            out.add(data);
                        }
                    }
                });
            }
            addEncoder(pipeline, abstractServer.getEncoder());
            pipeline.addLast(serverHandler(abstractServer));
        }
    }

    /**
     * 编码，编码器返回 null 时原样发送
     * @param pipeline 管道
     * @param encoder 编码器
     */
    private static void addEncoder(ChannelPipeline pipeline, IEncoder<Object, Object> encoder) {
        if (null == encoder) {
            return;
        }
        pipeline.addLast(new MessageToMessageEncoder<Object>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) {
                Object data = encoder.encode(msg);
                // MessageToMessageEncoder releases msg after encode returns, so the pass-through
                // case adds GettyCommon.safeDuplicate(msg) rather than msg itself.
                out.add(null == data ? GettyCommon.safeDuplicate(msg) : data);
            }
        });
    }

    /**
     * 客户端连接事件，Websocket 握手完成后才算连接建立
     * @param client 客户端
     * @return ChannelHandler
     */
    private static ChannelHandler clientHandler(AbstractClient client) {
        return new SimpleChannelInboundHandler<Object>() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                // Without a WebSocket handshake handler in the pipeline, activation alone opens
                // the connection. With one, onOpen waits for the handshake event, so it is called
                // from only one of the two paths.
                if (null == ctx.pipeline().get(WebSocketClientProtocolHandler.class)) {
                    client.onOpen();
                }
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                // Identity comparison is enough here because the handshake event is an enum
                // constant.
                if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                    client.onOpen();
                }
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                // SimpleChannelInboundHandler releases msg after channelRead0 returns, so
                // onMessage must retain a reference-counted message it wants to keep.
                client.onMessage(msg);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                client.onClose();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                client.onError(cause);
            }
        };
    }

    /**
     * 服务端连接事件，由通道服务保存打开的通道
     * @param server 服务端
     * @param <C> 通道
     * @return ChannelHandler
     */
    private static <C extends IChannel<?>> ChannelHandler serverHandler(AbstractServer<C> server) {
        return new SimpleChannelInboundHandler<Object>() {
            // serverHandler builds a new handler for each pipeline, so this field holds the
            // wrapper of that one connection.
            private C channel;

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // If reflective creation throws, Netty routes the exception to exceptionCaught,
                // and onError then receives a null channel.
                channel = server.getChannelService().add(ctx.channel());
                server.onOpen(channel);
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                server.onMessage(channel, msg);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                // Removal comes before onClose, so the closing channel is already missing from
                // getChannels during the callback.
                server.getChannelService().remove(ctx.channel());
                server.onClose(channel);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                server.onError(channel, cause);
            }
        };
    }
}
