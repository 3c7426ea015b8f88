/*
 * Sets up a plain TCP client channel by handing its pipeline and the client to the shared base
 * channel setup, adding no protocol handlers itself.
 */
package cn.selronia.getty.client.base;

import cn.selronia.common.Init;
import cn.selronia.getty.InitBaseChannel;
import cn.selronia.getty.client.AbstractClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

/**
 * TCP Socket
 */
public class ClientBaseInitializer extends ChannelInitializer<Channel> implements Init.Init1<AbstractClient> {
    private AbstractClient server;

    @Override
    public void init(AbstractClient server) {
        // Needed before connecting, since initChannel reads it for each new channel.
        this.server = server;
    }

    @Override
    protected void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        InitBaseChannel.initChannel(pipeline, server);
    }
}
