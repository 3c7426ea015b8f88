/*
 * Checks the client's WebSocket setup against a local echo server: plain ws on a free port, ws on
 * default port 80, and wss with a self-signed certificate for localhost. Each client sends "one"
 * and "two" from onOpen and expects them echoed back as Strings, followed by a close event after
 * stop. The TLS test trusts the certificate through the JVM's trust store system properties.
 * shutdown clears those properties after each test and also shuts down the event loop group.
 */
package cn.selronia.getty;

import cn.selronia.getty.client.ClientConfig;
import cn.selronia.getty.client.base.WebsocketClientBaseDecoder;
import cn.selronia.getty.client.base.WebsocketClientBaseEncoder;
import cn.selronia.getty.client.base.WebsocketClientBaseInitializer;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * WebSocket 客户端，连接测试用的回显服务器
 */
class WebsocketClientTest {
    /**
     * A one-thread group shared by the echo servers started in a test; shutting it down after each
     * test also closes those servers.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    @AfterEach
    void shutdown() {
        group.shutdownGracefully();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void clientSendsFromOnOpenAndReceivesTextsAsStrings() throws Exception {
        int port = TcpTest.freePort();
        WebsocketEchoServer.start(group, port, "/ws", null);
        assertEchoes(client("ws://127.0.0.1:" + port + "/ws"));
    }

    @Test
    void plainAddressWithoutPortConnectsToPort80() throws Exception {
        // The address has no port, so the test expects the client to connect on 80, where the echo
        // server listens.
        WebsocketEchoServer.start(group, 80, "/ws", null);
        assertEchoes(client("ws://127.0.0.1/ws"));
    }

    @Test
    void secureAddressUsesTlsOnAnyPortAndRefusesCertificateOfAnotherHost() throws Exception {
        SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store to which the certificate is added.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("localhost", cert.cert());
        File file = File.createTempFile("truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // Points the JVM's default trust store at the file so the self-signed certificate for
        // localhost is accepted.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int port = TcpTest.freePort();
        WebsocketEchoServer.start(group, port, "/ws", SslContextBuilder.forServer(cert.certificate(), cert.privateKey()).build());

        assertEchoes(client("wss://localhost:" + port + "/ws"));

        TcpTest.TestClient other = client("wss://127.0.0.1:" + port + "/ws");
        try {
            other.start();
            assertInstanceOf(Throwable.class, other.events.poll(10, TimeUnit.SECONDS));
        } finally {
            other.stop();
        }
    }

    private static TcpTest.TestClient client(String uri) {
        ClientConfig config = new ClientConfig(uri);
        // Switches the recording client to the WebSocket initializer and frame codecs; echoes
        // expected as "one" rather than "ByteBuf:one" show the decoder yields Strings.
        config.setChannelInitializerClass(WebsocketClientBaseInitializer.class);
        config.setEncoderClass(WebsocketClientBaseEncoder.class);
        config.setDecoderClass(WebsocketClientBaseDecoder.class);
        return new TcpTest.TestClient(config) {
            @Override
            public void onOpen() {
                // super.onOpen records "open" before the sends, so it is the first event polled.
                super.onOpen();
                send("one");
                send("two");
            }
        };
    }

    private static void assertEchoes(TcpTest.TestClient client) throws Exception {
        try {
            client.start();
            assertEquals("open", client.events.poll(10, TimeUnit.SECONDS));
            assertEquals("one", client.events.poll(5, TimeUnit.SECONDS));
            assertEquals("two", client.events.poll(5, TimeUnit.SECONDS));
            // Stop is called here so the close event can be checked, and again in finally in case
            // an assertion failed earlier.
            client.stop();
            assertEquals("close", client.events.poll(5, TimeUnit.SECONDS));
        } finally {
            client.stop();
        }
    }
}
