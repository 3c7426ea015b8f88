/*
 * Sets up the pipeline of every accepted connection: the server is injected once through init, and
 * each new channel's pipeline is then filled by InitBaseChannel.initChannel with that server.
 */
package cn.selronia.getty.server.server.base;

import cn.selronia.common.Init;
import cn.selronia.getty.IServer;
import cn.selronia.getty.InitBaseChannel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

/**
 * 默认 channel 管道初始化
 *
 */
public class ServerBaseInitializer extends ChannelInitializer<Channel> implements Init.Init1<IServer> {
    private IServer server;

    /**
     * Must run before any channel registers, otherwise initChannel passes a null server.
     */
    @Override
    public void init(IServer server) {
        this.server = server;
    }

    @Override
    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        InitBaseChannel.initChannel(pipeline, server);
    }
}
