package cn.selronia.getty.channel;

import io.netty.channel.Channel;

import java.util.Collection;

/**
 * 通道服务，保存服务端打开的通道
 * @param <I> 通道ID
 * @param <C> 通道
 */
public interface IChannelService<I, C extends IChannel<I>> {
    /**
     * 为新连接创建并保存通道
     * @param channel Netty 通道
     * @return 通道
     * @throws ReflectiveOperationException 创建通道错误
     */
    C add(Channel channel) throws ReflectiveOperationException;

    /**
     * 连接关闭，移除通道
     * @param channel Netty 通道
     */
    void remove(Channel channel);

    /**
     * 所有打开的通道
     * @return 通道
     */
    Collection<C> getChannels();
}
