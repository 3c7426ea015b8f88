/*
 * Holds the settings a client is built from: the address to connect to, the channel initializer
 * class (ClientBaseInitializer unless replaced), optional encoder and decoder classes, and the
 * worker thread count and name. Classes are stored rather than instances, so whoever reads this
 * config must create them. Only the initializer, encoder and decoder have setters; the address,
 * thread count and thread name are fixed once the object is built.
 */
package cn.selronia.getty.client;

import cn.selronia.getty.IConfig;
import cn.selronia.getty.client.base.ClientBaseInitializer;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.codec.IEncoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

/**
 * 客户端配置信息
 */
public class ClientConfig implements IConfig {
    // 连接的地址
    private final String uri;
    // 管道初始化，默认 TCP
    private Class<? extends ChannelInitializer<Channel>> channelInitializerClass = ClientBaseInitializer.class;
    // 编码器，默认不编码
    private Class<? extends IEncoder<?, ?>> encoderClass;
    // 解码器，默认不解码
    private Class<? extends IDecoder<?, ?>> decoderClass;
    // 工作线程数，0 由 Netty 决定
    private final Integer workThreads = 0;
    /**
     * Name for the client's worker threads; final with no setter, and different from the server's
     * "getty-server".
     */
    private final String workThreadName = "getty-client";

    /**
     * 初始化配置
     * @param uri 连接的地址
     */
    public ClientConfig(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public Class<? extends ChannelInitializer<Channel>> getChannelInitializerClass() {
        return channelInitializerClass;
    }

    public void setChannelInitializerClass(Class<? extends ChannelInitializer<Channel>> channelInitializerClass) {
        this.channelInitializerClass = channelInitializerClass;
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
