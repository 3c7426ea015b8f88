/*
 * Netty inbound decoder that runs every message through the client's decoder and forwards only
 * non-null results down the pipeline.
 */
package cn.selronia.getty.client.base;

import cn.selronia.common.Init;
import cn.selronia.getty.client.AbstractClient;
import cn.selronia.getty.codec.IDecoder;
import cn.selronia.getty.handler.IDecoderHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class ClientBaseDecoderHandler extends MessageToMessageDecoder<Object> implements IDecoderHandler, Init.Init1<AbstractClient> {
    private IDecoder<Object,Object> decoder;

    @Override
    public void init(AbstractClient server) {
        // Must run before the channel receives data, or decode has no decoder to call.
        decoder = server.getDecoder();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        Object data = decoder.decode(msg);
        // A null result drops the message; MessageToMessageDecoder still releases the input after
        // decode returns.
        if (null == data) {
            return;
        }
        out.add(data);
    }
}
