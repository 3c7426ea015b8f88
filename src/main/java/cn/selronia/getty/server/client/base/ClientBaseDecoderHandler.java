/*
 * Netty inbound decoder that passes each ByteBuf to the client's decoder and forwards non-null
 * results. init must run first so that the decoder is set.
 */
package cn.selronia.getty.server.client.base;

import cn.selronia.common.Init;
import cn.selronia.getty.common.codec.IDecoder;
import cn.selronia.getty.common.handler.IDecoderHandler;
import cn.selronia.getty.server.client.AbstractClient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class ClientBaseDecoderHandler extends MessageToMessageDecoder<ByteBuf> implements IDecoderHandler, Init.Init1<AbstractClient> {

    private IDecoder<Object, Object> decoder;

    @Override
    public void init(AbstractClient server) {
        this.decoder = server.getDecoder();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // MessageToMessageDecoder releases msg after this method returns, so a decoder that keeps
        // the buffer must retain it; a null result emits nothing.
        Object data = this.decoder.decode(msg);

        if (null == data) {
            return;
        }
        out.add(data);
    }
}
