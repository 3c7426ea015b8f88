/*
 * Marker type that extends Netty's ChannelHandler and adds no methods.
 */
package cn.selronia.getty.handler;

import io.netty.channel.ChannelHandler;

public interface IChannelHandler extends ChannelHandler {
}
