/*
 * Base class for a URI-driven Netty TCP client. The constructor derives a ClientConfig from the
 * URI and reflectively creates the channel initializer, encoder and decoder that the config names.
 * start then injects the client and config into those components, builds an epoll or NIO event
 * loop group and bootstrap, and begins connecting. Failed connection attempts are retried every
 * three seconds. stop closes the current channel and shuts the group down, and subclasses supply
 * the four lifecycle callbacks.
 */
package cn.selronia.getty.server.client;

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
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient implements IServer, Init.Init0 {

    public final Logger log = LoggerFactory.getLogger(this.getClass());

    private final ClientConfig config;

    private final IEncoder<?, ?> encoder;

    private final IDecoder<?, ?> decoder;

    private final URI uri;

    private final ChannelInitializer<Channel> channelInitializer;

    private Bootstrap bootstrap;

    private EventLoopGroup group;
    private ChannelFuture channelFuture;
    private Channel channel;

    /**
     * The string must be parseable by URI.create; otherwise construction fails with
     * IllegalArgumentException.
     */
    public AbstractClient(String uri) {
        this.uri = URI.create(uri);
        this.config = new ClientConfig(uri);
        this.channelInitializer = ClassUtil.instance(this.config.getChannelInitializerClass());
        this.encoder = ClassUtil.instance(this.config.getEncoderClass());
        this.decoder = ClassUtil.instance(this.config.getDecoderClass());
    }

    @Override
    public void init() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Each component receives this client and the config. A component declaring Init1<IServer>
        // or Init1<AbstractClient> resolves to this client through the assignability scan.
        GettyCommon.init(this.channelInitializer, this, this.config);
        GettyCommon.init(this.encoder, this, this.config);
        GettyCommon.init(this.decoder, this, this.config);
    }

    @Override
    public ClientConfig getConfig() {
        return config;
    }

    /**
     * Unchecked cast: the caller chooses EP and ER, and a mismatch only surfaces as a
     * ClassCastException when the encoder is used.
     */
    @SuppressWarnings("all")
    public <EP, ER> IEncoder<EP, ER> getEncoder() {
        return (IEncoder<EP, ER>) this.encoder;
    }

    @SuppressWarnings("all")
    public <DP, DR> IDecoder<DP, DR> getDecoder() {
        return (IDecoder<DP, DR>) this.decoder;
    }

    @Override
    public void start() throws Exception {

        // Injection must come before bootstrap setup so the initializer already holds its server
        // when the first channel is initialized.
        this.init();

        // epoll 是否可用
        boolean epoll = GettyCommon.isEpoll();

        this.log.info("uri: {}", this.config.getUri());

        // 工作线程数
        Integer workThreads = this.config.getWorkThreads();
        String workThreadName = this.config.getWorkThreadName();

        // 默认线程工厂
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(workThreadName);

        this.group = epoll ? new EpollEventLoopGroup(workThreads, threadFactory) : new NioEventLoopGroup(workThreads, threadFactory);

        this.bootstrap = new Bootstrap();
        this.bootstrap
                // 线程组
                .group(group)
                // 根据平台选择 epoll / nio
                .channel(epoll ? EpollSocketChannel.class : NioSocketChannel.class)
                // 远程地址，未指定端口时 wss 使用 443，其余使用 80
                .remoteAddress(new InetSocketAddress(this.uri.getHost(), this.uri.getPort() == -1 ? ("wss".equalsIgnoreCase(this.uri.getScheme()) ? 443 : 80) : this.uri.getPort()))
                // Socket 参数，连接保活
                .option(ChannelOption.SO_KEEPALIVE, true)
                // 责任链初始化
                .handler(this.channelInitializer);

        this.connect();
    }

    public void connect() {
        // The channel is assigned before the attempt completes, so it may refer to a channel that
        // is not yet active; isOnline checks activity for that reason.
        this.channelFuture = this.bootstrap.connect();
        this.channel = this.channelFuture.channel();
        // Each failure schedules a fresh connect on the failed channel's event loop, which
        // replaces channelFuture and channel; the number of retries is not limited.
        this.channelFuture.addListener((ChannelFutureListener) future -> {
            this.log.debug("connect: {} status: {}", this.config.getUri(), future.isSuccess());
            if (!future.isSuccess()) {
                // 定时重连
                future.channel().eventLoop().schedule(this::connect, 3, TimeUnit.SECONDS);
            }
        });
    }

    @Override
    public void stop() {

        // Closes the channel from the latest attempt, then drains the group with a 5-second quiet
        // period bounded by a 30-second overall timeout.
        if (null != this.channelFuture) {
            GettyCommon.close(this.channelFuture.channel());
        }

        int quietPeriod = 5;

        int timeout = 30;

        TimeUnit timeUnit = TimeUnit.SECONDS;

        if (null != this.group) {

            this.group.shutdownGracefully(quietPeriod, timeout, timeUnit);
        }

    }

    public boolean isOnline() {

        return null != this.channel && this.channel.isActive();

    }

    public String getChannelId() {

        // Returns null until connect has run; after that, returns the long text form of the latest
        // channel's id.
        return null == this.channel ? null : this.channel.id().asLongText();

    }

    /**
     * Writes and flushes on the latest channel without waiting; the returned future is discarded,
     * so write failures are not reported here.
     */
    public void send(Object msg) {

        GettyCommon.send(channel, msg);
    }


    public abstract void onOpen();

    public abstract void onClose();

    public abstract void onError(Throwable throwable);

    public abstract void onMessage(Object message);


}
