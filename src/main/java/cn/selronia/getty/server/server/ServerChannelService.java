package cn.selronia.getty.server.server;

import cn.selronia.getty.common.AbstractChannelService;

/**
 * Channel 服务类
 *
 */
public class ServerChannelService extends AbstractChannelService<ServerChannel> {
}
