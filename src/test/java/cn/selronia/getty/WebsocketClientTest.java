package cn.selronia.getty;

import cn.selronia.getty.client.ClientConfig;
import cn.selronia.getty.client.base.WebsocketClientBaseDecoder;
import cn.selronia.getty.client.base.WebsocketClientBaseEncoder;
import cn.selronia.getty.client.base.WebsocketClientBaseInitializer;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * WebSocket 客户端，连接测试用的回显服务器
 */
class WebsocketClientTest {
    @Test
    void clientSendsFromOnOpenAndReceivesTextsAsStrings() throws Exception {
        int port = TcpTest.freePort();
        EventLoopGroup group = new NioEventLoopGroup(1);
        WebsocketEchoServer.start(group, port, "/ws");
        ClientConfig config = new ClientConfig("ws://127.0.0.1:" + port + "/ws");
        config.setChannelInitializerClass(WebsocketClientBaseInitializer.class);
        config.setEncoderClass(WebsocketClientBaseEncoder.class);
        config.setDecoderClass(WebsocketClientBaseDecoder.class);
        TcpTest.TestClient client = new TcpTest.TestClient(config) {
            @Override
            public void onOpen() {
                super.onOpen();
                send("one");
                send("two");
            }
        };
        try {
            client.start();
            assertEquals("open", client.events.poll(10, TimeUnit.SECONDS));
            assertEquals("one", client.events.poll(5, TimeUnit.SECONDS));
            assertEquals("two", client.events.poll(5, TimeUnit.SECONDS));
            client.stop();
            assertEquals("close", client.events.poll(5, TimeUnit.SECONDS));
        } finally {
            client.stop();
            group.shutdownGracefully();
        }
    }
}
