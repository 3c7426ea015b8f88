/*
 * Base for a Netty TCP server whose subclasses handle connection events through onOpen, onClose,
 * onError and onMessage. The constructor builds a ServerConfig from the port and creates the
 * pipeline initializer, channel service, encoder and decoder from the classes that config names.
 * start first gives each of those components this server and the config, then builds the event
 * loop groups and ServerBootstrap and binds. The calling thread is then held until the listening
 * channel closes, after which both groups are shut down. stop closes the listening channel and
 * shuts the groups down from another thread.
 */
package cn.selronia.getty.server.server;

import cn.selronia.common.Init;
import cn.selronia.getty.common.GettyCommon;
import cn.selronia.getty.common.IServer;
import cn.selronia.getty.common.channel.IChannel;
import cn.selronia.getty.common.channel.IChannelService;
import cn.selronia.getty.common.codec.IDecoder;
import cn.selronia.getty.common.codec.IEncoder;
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

/**
 * Server 服务器抽象类
 *
 */
public abstract class AbstractServer<C extends IChannel<?>> implements IServer, Init.Init0 {
    public final Logger log = LoggerFactory.getLogger(getClass());
    private final ServerConfig config;
    private final IEncoder<?, ?> encoder;
    private final IDecoder<?, ?> decoder;
    /**
     * Typed to C so the per-connection channels it manages match the subclass's channel type used
     * by the callbacks.
     */
    private final IChannelService<?, C> channelService;
    private final ChannelInitializer<Channel> channelInitializer;
    /**
     * These four fields stay null until start and bind set them, which is why stop checks them
     * before use.
     */
    private ServerBootstrap bootstrap;
    private EventLoopGroup bossGroup;
    private EventLoopGroup childGroup;
    private ChannelFuture channelFuture;

    public AbstractServer(Integer port) {
        config = new ServerConfig(port);
        channelInitializer = ClassUtil.instance(config.getChannelInitializerClass());
        channelService = ClassUtil.instance(config.getChannelServiceClass());
        encoder = ClassUtil.instance(config.getEncoderClass());
        decoder = ClassUtil.instance(config.getDecoderClass());
    }

    /**
     * Called from start before the bootstrap exists, so every component already holds the server
     * and config when the first accepted connection runs the initializer.
     */
    public void init() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        GettyCommon.init(channelInitializer, this, config);
        GettyCommon.init(channelService, this, config);
        GettyCommon.init(encoder, this, config);
        GettyCommon.init(decoder, this, config);
    }

    @Override
    public void start() throws Exception {
        init();
        // One flag picks both the event loop groups and the server channel class, because Netty's
        // epoll channels only register on epoll event loops.
        boolean epoll = GettyCommon.isEpoll();
        log.info("port: {}", config.getPort());
        /*   设置线程数 */
        Integer workThreads = config.getWorkThreads();
        String workThreadName = config.getWorkThreadName();
        // Only the worker threads get this name; the boss group uses Netty's default factory.
        DefaultThreadFactory threadFactory = new DefaultThreadFactory(workThreadName);
        /* 服务器接收客户端连接，使用1个线程 */
        bossGroup = epoll ? new EpollEventLoopGroup(1) : new NioEventLoopGroup(1);
        /* 进行网络通信 */
        childGroup = epoll ? new EpollEventLoopGroup(workThreads, threadFactory) : new NioEventLoopGroup(workThreads, threadFactory);
        /* 启动服务的引导程序类 */
        /* 用于Server通道的一些辅助配置 */
        bootstrap = new ServerBootstrap()
                /* 设置线程组 */
                .group(bossGroup, childGroup)
                /* 设置服务端Channel类型*/
                .channel(epoll ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                /* 临时存放已完成三次握手的请求的队列 */
                .option(ChannelOption.SO_BACKLOG, 1024)
                /*  地址复用 */
                .option(ChannelOption.SO_REUSEADDR, true)
                /* SO_SNDBUF:该参数用于设置发送缓冲区大小（Socket Send Buffer），也就是socket中用于发送数据的缓冲区大小,单位字节*/
                .childOption(ChannelOption.SO_SNDBUF, 65535)
                /* SO_RCVBUF:该参数用于设置接收缓冲区大小（Socket Receive Buffer），也就是Socket中用于接收数据的缓冲区大小,单位字节*/
                .childOption(ChannelOption.SO_RCVBUF, 65535)
                /* 禁用Nagle算法，允许小包数据发送 */
                .childOption(ChannelOption.TCP_NODELAY, true)
                /* 使用池化的ByteBuf分配器 */
                .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                /* 设置管道初始化器 */
                .childHandler(channelInitializer);
        // Does not return until the listening channel closes or binding fails.
        bind();
    }

    /* 绑定端口监听 */
    private void bind() {
        // sync rethrows a bind failure, such as a port already in use, which is logged before the
        // process exits.
        try {
            // 绑定端口
            channelFuture = bootstrap.bind(config.getPort()).sync();
            // 阻塞直到通道关闭
            channelFuture.channel().closeFuture().sync();
        } catch (Exception e) {
            log.error("Server start error!", e);
            System.exit(1);
        } finally {
            // Runs on normal return too, so closing the listening channel, for example through
            // stop, ends up releasing both groups here.
            childGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    @Override
    public void stop() {
        if (channelFuture != null) {
            GettyCommon.close(channelFuture.channel());
        }
        // Each group waits for a 5 second period with no new tasks before terminating, but gives
        // up waiting after 30 seconds in all.
        int quietPeriod = 5;
        int timeout = 30;
        TimeUnit timeUnit = TimeUnit.SECONDS;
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
     * The cast is unchecked: if the caller's type arguments differ from the configured encoder's
     * real types, the ClassCastException appears later where the values are used.
     */
    @SuppressWarnings("unchecked")
    public <EP, ER> IEncoder<EP, ER> getEncoder() {
        return (IEncoder<EP, ER>) encoder;
    }

    @SuppressWarnings("unchecked")
    public <DP, DR> IDecoder<DP, DR> getDecoder() {
        return (IDecoder<DP, DR>) decoder;
    }

    public abstract void onOpen(C channel);

    public abstract void onClose(C channel);

    public abstract void onError(C channel, Throwable ex);

    public abstract void onMessage(C channel, Object object);
}
