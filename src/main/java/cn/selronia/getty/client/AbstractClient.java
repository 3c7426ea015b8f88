/*
 * Base for a Netty client that connects to one URI and keeps retrying until it connects. start
 * must run first: it builds the channel initializer, encoder and decoder from the classes named in
 * the config, hands them this client and the config through GettyCommon.init, then creates the
 * event loop group and bootstrap and begins connecting. The channel field is replaced on every
 * connect attempt and is what isOnline, getChannelId and send act on; stop closes it and shuts the
 * group down. Subclasses supply the open, close, error and message callbacks.
 */
package cn.selronia.getty.client;

import cn.selronia.common.Init;
import cn.selronia.getty.GettyCommon;
import cn.selronia.getty.IServer;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;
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

/**
 * 客户端抽象类
 */
public abstract class AbstractClient implements IServer, Init.Init0 {
    public final Logger log = LoggerFactory.getLogger(this.getClass());

    private final ClientConfig config;
    private final URI uri;

    private IEncoder<?,?> encoder;
    private IDecoder<?,?> decoder;

    private ChannelInitializer<Channel> channelInitializer;
    private Bootstrap bootstrap;
    private EventLoopGroup group;
    private ChannelFuture channelFuture;
    /**
     * Set as soon as a connect attempt starts, before it completes, so it may not be active yet.
     */
    private Channel channel;

    /**
     * 初始化客户端
     * @param uri 连接的地址
     */
    public AbstractClient(String uri) {
        this(new ClientConfig(uri));
    }

    /**
     * 初始化客户端
     * @param config 配置信息
     */
    public AbstractClient(ClientConfig config) {
        // URI.create throws IllegalArgumentException for a malformed address, so a bad URI fails
        // at construction rather than at start.
        this.uri = URI.create(config.getUri());
        this.config = config;
    }

    @Override
    public void init() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        channelInitializer = ClassUtil.instance(config.getChannelInitializerClass());
        encoder = ClassUtil.instance(config.getEncoderClass());
        decoder = ClassUtil.instance(config.getDecoderClass());
        // Passing both this client and the config lets each component receive whichever one its
        // Init1 type argument asks for.
        GettyCommon.init(channelInitializer, this, config);
        GettyCommon.init(encoder, this, config);
        GettyCommon.init(decoder, this, config);
    }

    @Override
    public ClientConfig getConfig() {
        return config;
    }

    /**
     * The type parameters are chosen by the caller and not checked; a mismatch shows up as a
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <EP,ER> IEncoder<EP,ER> getEncoder() {
        return (IEncoder<EP, ER>) encoder;
    }

    @SuppressWarnings("unchecked")
    public <DP,DR> IDecoder<DP,DR> getDecoder() {
        return (IDecoder<DP, DR>) decoder;
    }

    public URI getUri() {
        return uri;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public void start() throws Exception {
        init();
        final boolean epoll = GettyCommon.isEpoll();
        log.info("uri: {}", config.getUri());
        Integer workThreads = config.getWorkThreads();
        String workThreadName = config.getWorkThreadName();
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(workThreadName);
        // A thread count of 0 makes Netty pick its default event loop size.
        group = epoll ? new EpollEventLoopGroup(workThreads, threadFactory) : new NioEventLoopGroup(workThreads, threadFactory);
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(epoll ? EpollSocketChannel.class : NioSocketChannel.class)
                .remoteAddress(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? ("wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort()))
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(channelInitializer);
        connect();
    }

    public void connect() {
        channelFuture = bootstrap.connect();
        channel = channelFuture.channel();
        // A failed attempt schedules a new connect three seconds later on that channel's event
        // loop, so retries repeat every three seconds until one succeeds.
        channelFuture.addListener((ChannelFutureListener) future -> {
            log.debug("connect: {} status: {}", config.getUri(), future.isSuccess());
            if (!future.isSuccess()) {
                future.channel().eventLoop().schedule(this::connect, 3, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * 关闭服务
     */
    @Override
    public void stop() {
        // Before start both fields are null, so stop then does nothing.
        if (null != channelFuture) {
            GettyCommon.close(channelFuture.channel());
        }
        int quietPeriod = 5;
        int timeout = 30;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        if (null != group) {
            // Threads stop after 5 seconds with no new tasks, or after 30 seconds at most.
            group.shutdownGracefully(quietPeriod, timeout, timeUnit);
        }
    }

    /**
     * 是否在线
     * @return true：在线 false：不在线
     */
    public boolean isOnline() {
        // False before start, while a connect attempt is pending and after the channel closes.
        return null != channel && channel.isActive();
    }

    /**
     * 连接通道ID
     * @return 连接通道ID
     */
    public String getChannelId() {
        return null == channel ? null : channel.id().asLongText();
    }

    /**
     * 发送消息
     * @param message 消息
     */
    public void send(Object message) {
        // Writes without waiting on the current channel, which is null until start has run.
        GettyCommon.send(channel, message);
    }

    /**
     * 连接建立成功
     */
    public abstract void onOpen();

    /**
     * 连接关闭
     */
    public abstract void onClose();

    /**
     * 连接发生异常
     * @param throwable 异常
     */
    public abstract void onError(Throwable throwable);

    /**
     * 接收到消息
     * @param message 消息
     */
    public abstract void onMessage(Object message);
}
