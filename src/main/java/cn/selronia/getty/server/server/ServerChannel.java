/*
 * Server-side connection channel keyed by a String id; all of its behaviour comes from
 * AbstractChannel.
 */
package cn.selronia.getty.server.server;

import cn.selronia.getty.common.AbstractChannel;

import io.netty.channel.Channel;
import io.netty.util.concurrent.EventExecutor;

/**
 * Channel 类
 *
 */
public class ServerChannel extends AbstractChannel<String> {

    public ServerChannel(String channelId, Channel channel, EventExecutor executor) {
        super(channelId, channel, executor);
    }

}
