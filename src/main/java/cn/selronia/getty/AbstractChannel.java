/*
 * Wraps a Netty channel as an IChannel with a String id; init must run before getId, send or
 * close, since all three read the stored channel.
 */
package cn.selronia.getty;

import cn.selronia.common.Init;
import cn.selronia.getty.channel.IChannel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

/**
 * 通道基类，包装 Netty 通道
 */
public abstract class AbstractChannel implements IChannel<String>, Init.Init1<Channel> {
    private Channel channel;

    @Override
    public void init(Channel channel) {
        this.channel = channel;
    }

    @Override
    public String getId() {
        // This long-text id is the same key the channel service uses to store and remove wrappers.
        return channel.id().asLongText();
    }

    @Override
    public ChannelFuture send(Object message) {
        return GettyCommon.send(channel, message);
    }

    @Override
    public ChannelFuture close() {
        return GettyCommon.close(channel);
    }
}
