/*
 * Holds the settings a server is built from: listening port, optional path, the initializer and
 * channel service classes, optional encoder and decoder classes, and the worker thread count and
 * name. The initializer and channel service are final fields fixed to ServerBaseInitializer and
 * DefaultChannelService with no setters, so only the codecs can change after construction. Classes
 * are stored rather than instances, leaving their creation to whoever reads the config.
 */
package cn.selronia.getty.server;

import cn.selronia.getty.IConfig;
import cn.selronia.getty.channel.IChannelService;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;
import cn.selronia.getty.server.server.base.ServerBaseInitializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

/**
 * 服务端配置信息
 */
public class ServerConfig implements IConfig {
    // 监听端口
    private final Integer port;
    // 路径
    private final String path;
    // 管道初始化
    private final Class<? extends ChannelInitializer<Channel>> channelInitializerClass = ServerBaseInitializer.class;
    // 通道服务
    private final Class<? extends IChannelService<?, ?>> channelServiceClass = DefaultChannelService.class;
    // 编码器，默认不编码
    private Class<? extends IEncoder<?, ?>> encoderClass;
    // 解码器，默认不解码
    private Class<? extends IDecoder<?, ?>> decoderClass;
    // 工作线程数，0 由 Netty 决定
    private final Integer workThreads = 0;
    /**
     * Name for the server's worker threads; final with no setter.
     */
    private final String workThreadName = "getty-server";

    /**
     * Defaults to port 8080 with no path.
     */
    public ServerConfig() {
        this(8080);
    }

    /**
     * Path is set to null here, so a caller that gives only a port gets no path.
     */
    public ServerConfig(Integer port) {
        this(port, null);
    }

    /**
     * Neither value is checked; port is a boxed Integer, so null is accepted as it is.
     */
    public ServerConfig(Integer port, String path) {
        this.port = port;
        this.path = path;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public Class<? extends ChannelInitializer<Channel>> getChannelInitializerClass() {
        return channelInitializerClass;
    }

    public Class<? extends IChannelService<?, ?>> getChannelServiceClass() {
        return channelServiceClass;
    }

    public Class<? extends IEncoder<?, ?>> getEncoderClass() {
        return encoderClass;
    }

    public void setEncoderClass(Class<? extends IEncoder<?, ?>> encoderClass) {
        this.encoderClass = encoderClass;
    }

    public Class<? extends IDecoder<?, ?>> getDecoderClass() {
        return decoderClass;
    }

    public void setDecoderClass(Class<? extends IDecoder<?, ?>> decoderClass) {
        this.decoderClass = decoderClass;
    }

    public Integer getWorkThreads() {
        return workThreads;
    }

    public String getWorkThreadName() {
        return workThreadName;
    }
}
