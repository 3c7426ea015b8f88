package cn.selronia.getty.channel;

import io.netty.channel.ChannelFuture;

/**
 * 连接通道
 * @param <I> 通道ID
 */
public interface IChannel<I> {
    /**
     * 通道ID
     * @return 通道ID
     */
    I getId();

    /**
     * 发送数据
     * @param message 数据
     * @return ChannelFuture
     */
    ChannelFuture send(Object message);

    /**
     * 关闭连接
     * @return ChannelFuture
     */
    ChannelFuture close();
}
