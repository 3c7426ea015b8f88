/*
 * Keeps one wrapper per open Netty channel in a concurrent map keyed by the channel's long-text
 * id. Each wrapper is created by reflection from the subclass's type argument. The server pipeline
 * calls add when a connection becomes active and remove when it goes inactive.
 */
package cn.selronia.getty;

import cn.selronia.getty.channel.IChannelService;
import cn.selronia.utils.ClassUtil;

import io.netty.channel.Channel;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通道服务基类，根据泛型创建通道
 * @param <C> 通道
 */
public abstract class AbstractChannelService<C extends AbstractChannel> implements IChannelService<String, C> {
    private final Map<String, C> channels = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private final Class<C> channelClass = (Class<C>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    @Override
    public C add(Channel channel) throws ReflectiveOperationException {
        C c = ClassUtil.instance(channelClass);
        c.init(channel);
        // The key comes from the wrapper's getId, which matches the id that remove computes
        // straight from the Netty channel.
        channels.put(c.getId(), c);
        return c;
    }

    @Override
    public void remove(Channel channel) {
        channels.remove(channel.id().asLongText());
    }

    @Override
    public Collection<C> getChannels() {
        return channels.values();
    }
}
