/*
 * Marker interface grouping getty's Netty channel handlers under one type.
 */
package cn.selronia.getty.common.handler;

import io.netty.channel.ChannelHandler;

public interface IChannelHandler extends ChannelHandler {

}
