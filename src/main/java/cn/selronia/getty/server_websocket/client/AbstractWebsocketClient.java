/*
 * Base for an outbound client that connects to a host and port taken from a URI-built config, with
 * subclasses handling onOpen, onClose, onError and onMessage. The constructor creates the pipeline
 * initializer, encoder and decoder from configured classes; start gives them this client and the
 * config, then builds one event loop group and a Bootstrap fixed to the remote address. connect
 * starts an attempt and, on failure, schedules another attempt 3 seconds later on the event loop.
 * The channel field always points at the latest attempt's channel, and send, isOnline and
 * getChannelId use that channel.
 */
package cn.selronia.getty.server_websocket.client;

import cn.selronia.common.Init;
import cn.selronia.getty.common.GettyCommon;
import cn.selronia.getty.common.IServer;
import cn.selronia.getty.common.codec.IDecoder;
import cn.selronia.getty.common.codec.IEncoder;
import cn.selronia.utils.ClassUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutor;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建抽象客户端
 *
 */
public abstract class AbstractWebsocketClient implements IServer, Init.Init0 {
    public final Logger log = LoggerFactory.getLogger(getClass());
    private final WebsocketClientConfig config;
    private final IEncoder<?, ?> encoder;
    private final IDecoder<?, ?> decoder;
    private final ChannelInitializer<Channel> channelInitializer;
    private Bootstrap bootstrap;
    private EventLoopGroup group;
    private ChannelFuture channelFuture;
    /**
     * Replaced on every attempt, failed retries included, so it can refer to a channel that is not
     * active.
     */
    private Channel channel;

    public AbstractWebsocketClient(String uri) {
        config = new WebsocketClientConfig(uri);
        channelInitializer = ClassUtil.instance(config.getChannelInitializerClass());
        encoder = ClassUtil.instance(config.getEncoderClass());
        decoder = ClassUtil.instance(config.getDecoderClass());
    }


    public void init() throws Exception {
        GettyCommon.init(channelInitializer, this, config);
        GettyCommon.init(encoder, this, config);
        GettyCommon.init(decoder, this, config);
    }


    public String getHost() {
        return config.getHost();
    }

    public Integer getPort() {
        return config.getPort();
    }

    public String getUri() {
        return config.getUri();
    }

    @Override
    public WebsocketClientConfig getConfig() {
        return config;
    }

    @SuppressWarnings("unchecked")
    public <EP, ER> IEncoder<EP, ER> getEncoder() {
        return (IEncoder<EP, ER>) encoder;
    }

    @SuppressWarnings("unchecked")
    public <DP, DR> IDecoder<DP, DR> getDecoder() {
        return (IDecoder<DP, DR>) decoder;
    }

    @Override
    public void start() throws Exception {
        init();
        boolean epoll = GettyCommon.isEpoll();
        log.info("uri: {}", getUri());
        log.info("host: {}", getHost());
        log.info("port: {}", getPort());
        /*   设置线程数 */
        Integer workThreads = config.getWorkThreads();
        String workThreadName = config.getWorkThreadName();
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(workThreadName);
        /* 进行网络通信 */
        group = epoll ? new EpollEventLoopGroup(workThreads, threadFactory) : new NioEventLoopGroup(workThreads, threadFactory);
        // The remote address is stored on the bootstrap, so every later retry dials the same host
        // and port.
        bootstrap = new Bootstrap()
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .group(group)
                .channel(epoll ? EpollSocketChannel.class : NioSocketChannel.class)
                .handler(channelInitializer)
                .remoteAddress(new InetSocketAddress(config.getHost(), config.getPort()));

        connect();
    }

    /**
     * Needs bootstrap and group from start, so it is only valid after start has run.
     */
    public void connect() throws InterruptedException {
        channelFuture = bootstrap.connect();
        channel = channelFuture.channel();
        // The listener runs on the channel's event loop once the attempt succeeds or fails; on
        // success it does nothing more.
        channelFuture.addListener((ChannelFutureListener) future -> {
            log.debug("connect: {} status: {}", config.getUri(), future.isSuccess());
            if (future.isSuccess()) {
                return;
            }
            // 连接失败，3秒后重连
            EventLoop loop = future.channel().eventLoop();
            loop.schedule(() -> {
                try {
                    connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 3L, TimeUnit.SECONDS);
        });

        // 重连运行在事件循环线程上，不可阻塞等待通道关闭
        for (EventExecutor executor : group) {
            if (executor.inEventLoop()) {
                return;
            }
        }
        // An outside caller, such as start, waits here on the close of the channel from this
        // attempt only.
        channelFuture.channel().closeFuture().sync();
    }

    @Override
    public void stop() {
        if (null != channelFuture) {
            GettyCommon.close(channelFuture.channel());
        }
        // Uses the same 5 second quiet period and 30 second limit as the server's stop.
        int quietPeriod = 5;
        int timeout = 30;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        if (null != group) {
            group.shutdownGracefully(quietPeriod, timeout, timeUnit);
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isOnline() {
        // False before the first connect and whenever the latest attempt's channel is inactive,
        // for example while a retry is pending.
        return null != channel && channel.isActive();
    }

    public String getChannelId() {
        // Gives the long text form of the current channel's Netty id, which changes with each
        // reconnect attempt.
        return null == channel ? null : channel.id().asLongText();
    }

    public void send(Object message) {
        GettyCommon.send(channel, message);
    }

    public abstract void onOpen();

    public abstract void onClose();

    public abstract void onError(Throwable e);

    public abstract void onMessage(Object message);

}
