/*
 * Runs a Netty TCP server from a ServerConfig. start first runs init, which builds the channel
 * initializer, channel service, encoder and decoder from classes named in the config and passes
 * each, with this server and the config, to GettyCommon.init. It then creates one boss group and
 * one worker group, both epoll or both NIO, configures a ServerBootstrap and binds, blocking until
 * the server channel closes. stop closes that channel and shuts both groups down. Subclasses
 * supply the four channel callbacks.
 */
package cn.selronia.getty.server;

import cn.selronia.common.Init;
import cn.selronia.getty.GettyCommon;
import cn.selronia.getty.IServer;
import cn.selronia.getty.channel.IChannel;
import cn.selronia.getty.channel.IChannelService;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;
import cn.selronia.utils.ClassUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServer<C extends IChannel<?>> implements IServer, Init.Init0 {
    public final Logger log = LoggerFactory.getLogger(getClass());

    private final ServerConfig config;
    private IEncoder<?, ?> encoder;
    private IDecoder<?, ?> decoder;
    private IChannelService<?, C> channelService;
    private ChannelInitializer<Channel> channelInitializer;
    private ServerBootstrap bootstrap;
    private EventLoopGroup bossGroup;
    private EventLoopGroup childGroup;
    private ChannelFuture channelFuture;

    public AbstractServer(ServerConfig serverConfig) {
        this.config = serverConfig;
    }

    public AbstractServer() {
        this(new ServerConfig());
    }

    public AbstractServer(Integer port) {
        this(new ServerConfig(port));
    }

    public AbstractServer(Integer port, String path) {
        this(new ServerConfig(port, path));
    }

    /**
     * All four objects are created before any is initialised; if any step throws, the exception
     * propagates and the fields after it stay null.
     */
    @SuppressWarnings("unchecked")
    public void init() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        channelInitializer = ClassUtil.instance(config.getChannelInitializerClass());
        // Erasure makes this cast unchecked, so a channel-type mismatch only shows up later, where
        // the service is used.
        channelService = (IChannelService<?, C>) ClassUtil.instance(config.getChannelServiceClass());
        encoder = ClassUtil.instance(config.getEncoderClass());
        decoder = ClassUtil.instance(config.getDecoderClass());

        GettyCommon.init(channelInitializer, this, config);
        GettyCommon.init(channelService, this, config);
        GettyCommon.init(encoder, this, config);
        GettyCommon.init(decoder, this, config);
    }

    @Override
    public void start() throws Exception {
        init();
        // One flag picks both the event loop groups and the server channel class, because Netty's
        // epoll groups only run epoll channels.
        final boolean epoll = GettyCommon.isEpoll();

        log.info("port: {}", config.getPort());
        final Integer workThreads = config.getWorkThreads();
        String workThreadName = config.getWorkThreadName();
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(workThreadName);
        // A single boss thread is enough, since it only accepts connections for the one listening
        // channel.
        this.bossGroup = epoll ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
        // The Integer is unboxed here, so a null thread count throws; Netty treats 0 as its
        // default thread count.
        this.childGroup = epoll ? new EpollEventLoopGroup(workThreads, threadFactory) : new NioEventLoopGroup(workThreads, threadFactory);
        bootstrap = new ServerBootstrap();

        // option settings apply to the listening socket, such as a queue of up to 1024 pending
        // connections. childOption settings apply to each accepted connection: 65535-byte buffers,
        // Nagle disabled and pooled buffers.
        bootstrap.group(bossGroup, childGroup)
                .channel(epoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 1024)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.SO_SNDBUF, 65535)
                .childOption(ChannelOption.SO_RCVBUF, 65535)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .childHandler(channelInitializer);
        // start returns only after the server channel has closed or the bind has failed.
        bind();
    }

    private void bind() {
        try {
            // sync waits for the bind to finish and rethrows its failure, such as a port already
            // in use.
            channelFuture = bootstrap.bind(config.getPort()).sync();
            // Blocks the calling thread until the server channel closes, for example when stop
            // closes it.
            channelFuture.channel().closeFuture().sync();
        } catch (Exception e) {
            log.error("Server start error!", e);
            // System.exit does not return, so the finally block below is not reached on this path.
            System.exit(1);
        } finally {
            // After a normal close, both groups shut down with Netty's default quiet period and
            // timeout.
            childGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    @Override
    public void stop() {
        // channelFuture is null if start never bound, so only a bound channel gets closed.
        if (channelFuture != null) {
            GettyCommon.close(channelFuture.channel());
        }

        // Each group waits until 5 seconds pass with no new tasks, but gives up waiting after 30
        // seconds.
        final int quietPeriod = 5;
        final int timeout = 30;
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        if (null != childGroup) {
            childGroup.shutdownGracefully(quietPeriod, timeout, timeUnit);
        }
        if (null != bossGroup) {
            bossGroup.shutdownGracefully(quietPeriod, timeout, timeUnit);
        }
    }

    @Override
    public ServerConfig getConfig() {
        return config;
    }

    public IChannelService<?, C> getChannelService() {
        return channelService;
    }

    /**
     * The caller chooses EP and ER, and nothing checks them, so wrong types fail with a
     * ClassCastException where the encoder is used.
     */
    @SuppressWarnings("unchecked")
    public <EP, ER> IEncoder<EP, ER> getEncoder() {
        return (IEncoder<EP, ER>) encoder;
    }

    @SuppressWarnings("unchecked")
    public <DP, DR> IDecoder<DP, DR> getDecoder() {
        return (IDecoder<DP, DR>) decoder;
    }

    /**
     * C is the same channel type that the channel service is typed with.
     */
    public abstract void onOpen(C channel);

    public abstract void onClose(C channel);

    public abstract void onError(C channel, Throwable throwable);

    public abstract void onMessage(C channel, Object message);
}
