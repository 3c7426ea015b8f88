package cn.selronia.getty;

import cn.selronia.getty.channel.IChannel;

/**
 * 消息通道连接
 *  @param <I> 通道ID
 *  @param <C> 通道
 *  @param <M> 数据
 */
public interface IConnect<I, C extends IChannel<I>, M> {
    // 方法名
    String onOpen = "onOpen";
    /**
     * Like onOpen, each constant spells its method's name as a string and must be renamed together
     * with that method.
     */
    String onClose = "onClose";
    String onError = "onError";
    String onMessage = "onMessage";

    /**
     * 连接建立成功
     *
     * @param channel 客户端信息
     */
    void onOpen(C channel);

    /**
     * 连接关闭
     * @param channel 通道
     */
    void onClose(C channel);

    /**
     * 连接发生异常
     *
     * @param channel 客户端信息
     * @param cause 异常原因
     */
    void onError(C channel, Throwable cause);

    /**
     * 接收到消息
     *
     * @param channel 客户端信息
     * @param msg 消息
     */
    void onMessage(C channel, M msg);
}
