/*
 * Builds the WebSocket client pipeline for each new channel: optional TLS for wss, HTTP codec and
 * aggregation for the upgrade handshake, compression, the handshake handler, then the shared base
 * handlers.
 */
package cn.selronia.getty.client.base;

import cn.selronia.common.Init;
import cn.selronia.getty.InitBaseChannel;
import cn.selronia.getty.client.AbstractClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedWriteHandler;

/**
 * Websocket 客户端
 */
public class WebsocketClientBaseInitializer extends ChannelInitializer<Channel> implements Init.Init1<AbstractClient> {

    private AbstractClient server;

    @Override
    public void init(AbstractClient server) {
        this.server = server;
    }

    @Override
    protected void initChannel(Channel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // TLS goes first so every byte from later handlers is encrypted; the HTTPS algorithm
        // checks the server certificate against the host name.
        if ("wss".equalsIgnoreCase(server.getUri().getScheme())) {
            final SslContext sslCtx = SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build();
            pipeline.addLast(sslCtx.newHandler(ch.alloc(), server.getUri().getHost(), server.getUri().getPort()));
        }
        // 定义半包、粘包
        pipeline.addLast(new HttpClientCodec());
        // The handshake handler needs whole HTTP responses; bodies over 65536 bytes are rejected.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new ChunkedWriteHandler());
        pipeline.addLast(WebSocketClientCompressionHandler.INSTANCE);

        // Performs the handshake against the client's URI, then exchanges frames with payloads up
        // to Integer.MAX_VALUE.
        pipeline.addLast(new WebSocketClientProtocolHandler(
                WebSocketClientProtocolConfig.newBuilder()
                        .webSocketUri(server.getUri())
                        .allowExtensions(true)
                        .maxFramePayloadLength(Integer.MAX_VALUE)
                        .build()));

        // Added last so the shared handlers see WebSocket frames rather than raw HTTP.
        InitBaseChannel.initChannel(pipeline, server);
    }
}
