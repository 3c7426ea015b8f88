/*
 * Shared helpers for the getty client and server code: a reflective injector that hands
 * collaborator objects to components implementing Init.Init1, an epoll availability check,
 * reference-count-aware duplication of messages, and thin wrappers for closing and writing to a
 * Netty channel. The injector links a component's declared generic type argument to a matching
 * runtime object, so it must run before that component is used.
 */
package cn.selronia.getty.common;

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

public class GettyCommon {

    /**
     * Objects that do not implement Init are ignored, so callers can pass any component without
     * checking its type first.
     */
    public static void init(Object obj, Object... objs) {

        if (obj instanceof Init) {

            invoke((Init) obj, objs);
        }
    }

    public static void invoke(Init init, Object... objs) {

        if (null == objs || objs.length == 0) {
            return;
        }

        // Exact-class lookup comes first. For example, with objs being (a client subclass,
        // ClientConfig), a request for AbstractClient misses here and is found by the
        // assignability scan below.
        Map<Type, Object> objectMap = CollectUtil.toMap(objs, Object::getClass);

        List<Type> genericInterfaces = new ArrayList<>();

        // Only the class itself and its direct superclass are scanned, so an Init1 declared higher
        // up the hierarchy is not found.
        genericInterfaces.addAll(CollectUtil.listOf(init.getClass().getGenericInterfaces()));
        genericInterfaces.addAll(CollectUtil.listOf(init.getClass().getSuperclass().getGenericInterfaces()));

        for (Type genericInterface : genericInterfaces) {

            if (!(genericInterface instanceof ParameterizedType)) {
                continue;
            }


            ParameterizedType parameterizedType = (ParameterizedType) genericInterface;

            Type rawType = parameterizedType.getRawType();

            // Each type argument of Init1 is resolved in turn and passed to init when a match
            // exists; unresolved arguments are skipped without error.
            if (Init.Init1.class.isAssignableFrom((Class<?>) rawType)) {

                for (Type actualTypeArgument : parameterizedType.getActualTypeArguments()) {

                    Object o = objectMap.get(actualTypeArgument);

                    if (null == o) {

                        // Parameterized arguments such as List<String> are matched by their raw
                        // class, and the first assignable object in objs order wins.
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

                            for (Object obj : objs) {
                                if (((Class<?>) actualTypeArgument).isAssignableFrom(obj.getClass())) {
                                    o = obj;
                                    break;
                                }
                            }
                        }
                    }

                    if (null != o) {

                        ((Init.Init1) init).init(o);
                    }
                }

            } else if (rawType.equals(Init.Init2.class)) {

            } else if (rawType.equals(Init.Init3.class)) {

            }
        }
    }


    public static boolean isEpoll() {
        return RemotingUtil.isLinuxPlatform() && Epoll.isAvailable();
    }

    /**
     * Returns a view that shares the same bytes and raises the reference count by one, so the
     * caller owns one extra release; messages that are not reference-counted come back unchanged.
     */
    public static Object safeDuplicate(Object message) {

        if (message instanceof ByteBuf) {

            return ((ByteBuf) message).retainedDuplicate();

        } else if (message instanceof ByteBufHolder) {

            return ((ByteBufHolder) message).retainedDuplicate();

        } else {

            return ReferenceCountUtil.retain(message);
        }
    }


    public static ChannelFuture close(Channel channel) {

        return channel.close();
    }

    public static ChannelFuture send(Channel channel, Object msg) {

        return channel.writeAndFlush(msg);
    }
}
