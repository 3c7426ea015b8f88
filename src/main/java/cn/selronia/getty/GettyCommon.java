/*
 * Static helpers shared by the client code: injecting collaborators into objects that implement
 * the Init interfaces, choosing the epoll transport, retaining reference-counted messages, and
 * closing or writing Netty channels. Injection matches each generic type argument declared on an
 * Init1 interface against the supplied objects, first by exact runtime class and then by
 * assignability, and passes each match to init. The other helpers hold no state and each wraps one
 * or two Netty calls.
 */
package cn.selronia.getty;

import cn.selronia.common.Init;
import cn.selronia.utils.CollectUtil;
import cn.selronia.utils.RemotingUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.epoll.Epoll;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取常用的方法
 */
public class GettyCommon {
    /**
     * 初始化Handler
     * @param obj 需要初始化的对象
     * @param objs 用于初始化参数，根据泛型自动初始化
     */
    public static void init(Object obj, Object... objs) {
        if (obj instanceof Init) {
            invoke((Init) obj, objs);
        }
    }

    /**
     * 初始化Handler
     * @param init 需要初始化的对象
     * @param objs 用于初始化参数，根据泛型自动初始化
     */
    public static void invoke(Init init, Object... objs) {
        // With no candidate objects there is nothing to inject, so no init call is made.
        if (null == objs || objs.length == 0) {
            return;
        }
        // Keys are the arguments' runtime classes, so the exact lookup below only hits when the
        // declared type argument is that concrete class.
        Map<Type, Object> objectMap = CollectUtil.toMap(objs, Object::getClass);
        List<Type> genericInterfaces = new ArrayList<>();
        genericInterfaces.addAll(CollectUtil.listOf(init.getClass().getGenericInterfaces()));
        // The direct superclass's interfaces are searched too, so a handler that inherits its
        // Init1 declaration from its parent is still injected; only one level up is checked.
        genericInterfaces.addAll(CollectUtil.listOf(init.getClass().getSuperclass().getGenericInterfaces()));
        for (Type genericInterface : genericInterfaces) {
            if (!(genericInterface instanceof ParameterizedType)) {
                continue;
            }
            ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
            Type rawType = parameterizedType.getRawType();
            // Subinterfaces of Init1 are handled here as well, and init is called once for each
            // type argument that finds a match.
            if (Init.Init1.class.isAssignableFrom((Class<?>) rawType)) {
                // implements Init.Init1<T>
                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                for (Type actualTypeArgument : actualTypeArguments) {
                    Object o = objectMap.get(actualTypeArgument);
                    if (null == o) {
                        // On a miss, a parameterized argument is compared by its raw class, and
                        // the first supplied object assignable to it wins.
                        if (actualTypeArgument instanceof ParameterizedType) {
                            ParameterizedType parameterizedActualType = (ParameterizedType) actualTypeArgument;
                            Type rawActualType = parameterizedActualType.getRawType();
                            for (Object obj : objs) {
                                if (((Class<?>) rawActualType).isAssignableFrom(obj.getClass())) {
                                    o = obj;
                                    break;
                                }
                            }
                        } else {
                            // Example: ClientBaseInitializer declares Init1<AbstractClient> while
                            // the map key is the concrete client subclass, so the exact lookup
                            // fails and this loop picks the client because AbstractClient is
                            // assignable from it.
                            for (Object obj : objs) {
                                if (((Class<?>) actualTypeArgument).isAssignableFrom(obj.getClass())) {
                                    o = obj;
                                    break;
                                }
                            }
                        }
                    }
                    // A type argument with no matching object is skipped without error, leaving
                    // that dependency unset.
                    if (null != o) {
                        ((Init.Init1) init).init(o);
                    }
                }
                continue;
            }
            if (rawType.equals(Init.Init2.class)) {
                // implements Init.Init2<T,K>
            } else if (rawType.equals(Init.Init3.class)) {
                // implements Init.Init3<T,K,P>
            }
        }
    }

    /**
     * 是否启用Epoll模式
     * @return true：启用 false：不启用
     */
    public static boolean isEpoll() {
        // Epoll needs both a Linux platform and Netty's native epoll library loading; otherwise
        // callers use NIO.
        return RemotingUtil.isLinuxPlatform() && Epoll.isAvailable();
    }

    /**
     * 引用计数
     * @param message 数据
     * @return 引用对象
     */
    public static Object safeDuplicate(Object message) {
        // Each branch adds one reference the caller must release; buffers and holders get a
        // duplicate over the same memory with its own indices, so reading it leaves the original's
        // reader index alone.
        if (message instanceof ByteBuf) {
            return ((ByteBuf) message).retainedDuplicate();
        } else if (message instanceof ByteBufHolder) {
            return ((ByteBufHolder) message).retainedDuplicate();
        } else {
            // Objects that are not reference counted come back unchanged.
            return ReferenceCountUtil.retain(message);
        }
    }

    /**
     * 关闭连接
     * @param channel 通道
     * @return ChannelFuture
     */
    public static ChannelFuture close(Channel channel) {
        ChannelFuture future;
        // An inactive channel is not closed again; its close future is returned instead, which
        // completes once the channel is closed.
        if (channel.isActive()) {
            future = channel.close();
        } else {
            future = channel.closeFuture();
        }
        return future;
    }

    /**
     * 发送数据
     * @param channel 通道
     * @param message 数据
     * @return ChannelFuture
     */
    public static ChannelFuture send(Channel channel, Object message) {
        // Write failures are not thrown here; they are reported only through the returned future.
        return channel.writeAndFlush(message);
    }
}
