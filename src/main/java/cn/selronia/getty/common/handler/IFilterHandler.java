/*
 * Marker subtype of IChannelHandler with no methods of its own.
 */
package cn.selronia.getty.common.handler;

public interface IFilterHandler extends IChannelHandler {

}
