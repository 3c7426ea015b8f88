/*
 * Exercises the TCP server and client against each other on a free local port. The tests cover
 * message exchange and the channel service's set of open channels, codecs configured on both
 * sides, a client started before its server, and an exception from onMessage reaching onError.
 * TestServer and TestClient record their callbacks into blocking queues, so each test polls with a
 * timeout instead of sleeping. A null poll means the event did not arrive in time. Every test
 * stops its client and server in a finally block.
 */
package cn.selronia.getty;

import cn.selronia.common.Init;
import cn.selronia.getty.client.AbstractClient;
import cn.selronia.getty.client.ClientConfig;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;
import cn.selronia.getty.server.AbstractServer;
import cn.selronia.getty.server.DefaultChannel;
import cn.selronia.getty.server.ServerConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TCP 服务端与客户端，均在 127.0.0.1 的空闲端口上
 */
class TcpTest {
    @Test
    void serverAndClientExchangeMessagesAndServiceKeepsOpenChannels() throws Exception {
        int port = freePort();
        TestServer server = new TestServer(new ServerConfig(port),
                (channel, message) -> channel.send(Unpooled.copiedBuffer("re:" + ((ByteBuf) message).toString(UTF_8), UTF_8)));
        TestClient client = new TestClient(new ClientConfig("tcp://127.0.0.1:" + port));
        try {
            // The server starts on its own thread and the client starts right after; the 10 second
            // poll gives the connection time to form.
            server.startOnThread();
            client.start();
            assertEquals("open", client.events.poll(10, TimeUnit.SECONDS));
            // The DefaultChannel the server opened is later compared by identity with the
            // service's only entry and with the channel reported as closed.
            DefaultChannel channel = server.opened.poll(5, TimeUnit.SECONDS);
            assertTrue(client.isOnline());
            assertEquals(1, server.getChannelService().getChannels().size());
            assertSame(channel, server.getChannelService().getChannels().iterator().next());

            for (String text : new String[]{"a", "b"}) {
                client.send(Unpooled.copiedBuffer(text, UTF_8));
                // With no codecs, the client receives a raw ByteBuf, recorded as "ByteBuf:" plus
                // its text, so for "a" the expected event is "ByteBuf:re:a". Polling inside the
                // loop checks each reply before the next send.
                assertEquals("ByteBuf:re:" + text, client.events.poll(5, TimeUnit.SECONDS));
            }

            // After the client stops, the test expects the client's close event, the same channel
            // in the server's closed queue, and an empty channel service.
            client.stop();
            assertEquals("close", client.events.poll(5, TimeUnit.SECONDS));
            assertSame(channel, server.closed.poll(5, TimeUnit.SECONDS));
            assertTrue(server.getChannelService().getChannels().isEmpty());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void configuredCodecsAreUsedBothWaysAndHandedTheirOwner() throws Exception {
        int port = freePort();
        ServerConfig serverConfig = new ServerConfig(port);
        // Both sides use the same string codecs, so send takes a String and onMessage receives a
        // String without the "ByteBuf:" prefix.
        serverConfig.setEncoderClass(Utf8Encoder.class);
        serverConfig.setDecoderClass(Utf8Decoder.class);
        ClientConfig clientConfig = new ClientConfig("tcp://127.0.0.1:" + port);
        clientConfig.setEncoderClass(Utf8Encoder.class);
        clientConfig.setDecoderClass(Utf8Decoder.class);
        // The handler sends a String, which the server's configured encoder turns into bytes.
        TestServer server = new TestServer(serverConfig, (channel, message) -> channel.send("re:" + (String) message));
        TestClient client = new TestClient(clientConfig);
        try {
            server.startOnThread();
            client.start();
            assertEquals("open", client.events.poll(10, TimeUnit.SECONDS));
            client.send("a");
            assertEquals("re:a", client.events.poll(5, TimeUnit.SECONDS));
            // Utf8Decoder implements Init1<IServer>, and the test expects the server (and, below,
            // the client) to have been passed to its init as owner; the explicit type arguments on
            // getDecoder allow the cast.
            assertSame(server, ((Utf8Decoder) server.<ByteBuf, String>getDecoder()).owner);
            assertSame(client, ((Utf8Decoder) client.<ByteBuf, String>getDecoder()).owner);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void clientStartedBeforeServerConnectsOnceServerStarts() throws Exception {
        int port = freePort();
        TestServer server = new TestServer(new ServerConfig(port), (channel, message) -> { });
        TestClient client = new TestClient(new ClientConfig("tcp://127.0.0.1:" + port));
        try {
            client.start();
            // With no server listening, no open event may arrive within 1 second, so poll returns
            // null.
            assertNull(client.events.poll(1, TimeUnit.SECONDS));
            server.startOnThread();
            // Once the server is up, the client is expected to connect without a second start
            // call, within 10 seconds.
            assertEquals("open", client.events.poll(10, TimeUnit.SECONDS));
            assertTrue(client.isOnline());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void exceptionInOnMessageReachesOnError() throws Exception {
        int port = freePort();
        // A single exception instance, so assertSame can check that onError receives the very
        // object thrown.
        IllegalStateException failure = new IllegalStateException("bad message");
        TestServer server = new TestServer(new ServerConfig(port), (channel, message) -> {
            throw failure;
        });
        TestClient client = new TestClient(new ClientConfig("tcp://127.0.0.1:" + port));
        try {
            server.startOnThread();
            client.start();
            DefaultChannel channel = server.opened.poll(10, TimeUnit.SECONDS);
            client.send(Unpooled.copiedBuffer("x", UTF_8));
            // onError queues the channel before the throwable, so once the throwable has been
            // polled the channel is already queued and a poll without a timeout is enough.
            assertSame(failure, server.errors.poll(5, TimeUnit.SECONDS));
            assertSame(channel, server.errorChannels.poll());
        } finally {
            client.stop();
            server.stop();
        }
    }

    /**
     * Binding port 0 lets the operating system pick a free port; the socket closes on return so
     * the server can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * 记录事件的服务端，消息交给 handler 处理
     */
    static class TestServer extends AbstractServer<DefaultChannel> {
        /**
         * Callbacks add events from other threads, and the test thread waits for them with poll.
         */
        final BlockingQueue<DefaultChannel> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<DefaultChannel> closed = new LinkedBlockingQueue<>();
        final BlockingQueue<DefaultChannel> errorChannels = new LinkedBlockingQueue<>();
        final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        private final BiConsumer<DefaultChannel, Object> handler;

        TestServer(ServerConfig config, BiConsumer<DefaultChannel, Object> handler) {
            super(config);
            this.handler = handler;
        }

        /**
         * start runs on a new thread; any exception it throws goes into errors, the same queue
         * onError fills.
         */
        void startOnThread() {
            new Thread(() -> {
                try {
                    start();
                } catch (Exception e) {
                    errors.add(e);
                }
            }).start();
        }

        @Override
        public void onOpen(DefaultChannel channel) {
            opened.add(channel);
        }

        @Override
        public void onClose(DefaultChannel channel) {
            closed.add(channel);
        }

        @Override
        public void onError(DefaultChannel channel, Throwable throwable) {
            // The channel is added before the throwable, and exceptionInOnMessageReachesOnError
            // depends on this order.
            errorChannels.add(channel);
            errors.add(throwable);
        }

        @Override
        public void onMessage(DefaultChannel channel, Object message) {
            handler.accept(channel, message);
        }
    }

    /**
     * 记录事件的客户端：open、close、收到的消息（ByteBuf 记为 "ByteBuf:" 加文本）
     */
    static class TestClient extends AbstractClient {
        /**
         * Holds "open", "close", any Throwable from onError and each received message, in order of
         * arrival.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        TestClient(ClientConfig config) {
            super(config);
        }

        @Override
        public void onOpen() {
            events.add("open");
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onError(Throwable throwable) {
            events.add(throwable);
        }

        @Override
        public void onMessage(Object message) {
            // A ByteBuf is turned into text with a prefix so tests can tell raw bytes from decoded
            // Strings; any other message is stored as received.
            events.add(message instanceof ByteBuf ? "ByteBuf:" + ((ByteBuf) message).toString(UTF_8) : message);
        }
    }

    /**
     * 字符串编码器
     */
    public static class Utf8Encoder implements IEncoder<Object, ByteBuf> {
        @Override
        public ByteBuf encode(Object data) {
            // Non-String data encodes to null.
            return data instanceof String ? Unpooled.copiedBuffer((String) data, UTF_8) : null;
        }
    }

    /**
     * 字符串解码器，初始化时记下所属的服务端或客户端
     */
    public static class Utf8Decoder implements IDecoder<ByteBuf, String>, Init.Init1<IServer> {
        /**
         * Set by init; it stays null if init is never called.
         */
        IServer owner;

        @Override
        public void init(IServer owner) {
            this.owner = owner;
        }

        @Override
        public String decode(ByteBuf data) {
            return data.toString(UTF_8);
        }
    }
}
