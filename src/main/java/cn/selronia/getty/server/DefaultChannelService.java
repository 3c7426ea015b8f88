/*
 * Channel service fixed to DefaultChannel; all behaviour is inherited unchanged.
 */
package cn.selronia.getty.server;

import cn.selronia.getty.AbstractChannelService;

public class DefaultChannelService extends AbstractChannelService<DefaultChannel>  {
}
