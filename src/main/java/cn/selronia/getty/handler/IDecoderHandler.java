/*
 * Empty marker subtype of IChannelHandler that declares no methods.
 */
package cn.selronia.getty.handler;

public interface IDecoderHandler extends IChannelHandler {
}
