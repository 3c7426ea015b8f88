/*
 * Empty marker subtype of IChannelHandler that adds no further methods.
 */
package cn.selronia.getty.handler;

public interface IFilterHandler extends IChannelHandler {
}
