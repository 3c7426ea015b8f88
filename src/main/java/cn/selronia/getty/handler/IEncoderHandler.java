/*
 * Empty marker subtype of IChannelHandler with no methods of its own.
 */
package cn.selronia.getty.handler;

public interface IEncoderHandler extends IChannelHandler {
}
