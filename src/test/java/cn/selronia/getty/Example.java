/*
 * Runs an echo round trip from the command line: args[0] is the port, the server answers each
 * ByteBuf with "echo: " plus its text, and the client sends the remaining args one at a time. A
 * new word is sent only after the reply to the previous one has been printed. server.start() runs
 * on its own thread while main goes on to start the client. A CountDownLatch lets main wait until
 * the words run out or the connection closes, and then stop the client before the server.
 */
package cn.selronia.getty;

import cn.selronia.getty.client.AbstractClient;
import cn.selronia.getty.server.AbstractServer;
import cn.selronia.getty.server.DefaultChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 示例：在参数一的端口上启动服务端，客户端依次发送其余参数，服务端逐条回复，客户端打印回复
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Throws if args is empty or args[0] is not a number.
        int port = Integer.parseInt(args[0]);
        AbstractServer<DefaultChannel> server = new AbstractServer<DefaultChannel>(port) {
            @Override
            public void onOpen(DefaultChannel channel) {
                log.info("open: {}", channel.getId());
            }

            @Override
            public void onClose(DefaultChannel channel) {
                log.info("close: {}", channel.getId());
            }

            @Override
            public void onError(DefaultChannel channel, Throwable throwable) {
                log.error("error", throwable);
            }

            @Override
            public void onMessage(DefaultChannel channel, Object message) {
                // The cast assumes incoming messages arrive as ByteBuf; the reply is built as a
                // new buffer.
                channel.send(Unpooled.copiedBuffer("echo: " + ((ByteBuf) message).toString(UTF_8), UTF_8));
            }
        };
        new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                server.log.error("server", e);
            }
        }).start();

        // Words after the port; with only a port given, the iterator is empty and the first
        // sendNext releases the latch at once.
        Iterator<String> words = Arrays.asList(args).subList(1, args.length).iterator();
        CountDownLatch done = new CountDownLatch(1);
        AbstractClient client = new AbstractClient("tcp://127.0.0.1:" + port) {
            @Override
            public void onOpen() {
                // Sending begins only once the connection is open.
                sendNext();
            }

            @Override
            public void onClose() {
                // Counting down on close as well keeps main from waiting forever if the connection
                // drops before all words are sent; an extra countDown on a latch already at 0 has
                // no effect.
                done.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                log.error("error", throwable);
            }

            @Override
            public void onMessage(Object message) {
                System.out.println(((ByteBuf) message).toString(UTF_8));
                sendNext();
            }

            // Example: args "9000 a b" sends a, prints "echo: a", sends b, prints "echo: b", and
            // then releases the latch.
            private void sendNext() {
                if (words.hasNext()) {
                    send(Unpooled.copiedBuffer(words.next(), UTF_8));
                } else {
                    done.countDown();
                }
            }
        };
        client.start();
        done.await();
        client.stop();
        server.stop();
    }
}
