/*
 * Callback contract for lifecycle events on a typed channel, with string constants that spell each
 * callback's method name.
 */
package cn.selronia.getty.common;

import cn.selronia.getty.common.channel.IChannel;

public interface IConnect<I, C extends IChannel<I>, M> {

    public static final String onOpen = "onOpen";
    public static final String onClose = "onClose";
    public static final String onError = "onError";
    public static final String onMessage = "onMessage";


    void onOpen(C channel);

    void onClose(C channel);

    void onError(C channel, Throwable cause);

    void onMessage(C channel, M message);

}
