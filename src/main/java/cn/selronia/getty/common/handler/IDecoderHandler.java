/*
 * Marker subtype of IChannelHandler with no methods, implemented by decoder handlers.
 */
package cn.selronia.getty.common.handler;

public interface IDecoderHandler extends IChannelHandler {

}
