/*
 * Channel initializer that builds each new channel's pipeline through InitBaseChannel, using the
 * server injected via init.
 */
package cn.selronia.getty.server.client.base;

import cn.selronia.common.Init;
import cn.selronia.getty.common.IServer;
import cn.selronia.getty.server.InitBaseChannel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

public class ClientBaseInitializer extends ChannelInitializer<Channel> implements Init.Init1<IServer> {

    private IServer server;

    @Override
    public void init(IServer server) {
        this.server = server;
    }

    @Override
    protected void initChannel(Channel ch) {
        // Runs once per channel as it registers, so the server must already be set;
        // AbstractClient.start injects it before connecting.
        ChannelPipeline pipeline = ch.pipeline();
        InitBaseChannel.initChannel(pipeline, this.server);
    }
}
