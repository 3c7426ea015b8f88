/*
 * Wraps outgoing client data as a WebSocket text frame, from either an existing frame or a string.
 */
package cn.selronia.getty.server_websocket.client.base;

import cn.selronia.getty.common.codec.IEncoder;

import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * 基础版编码器<br>
 * 文本帧与字符串以外的数据返回 null<br>
 */
public class WebsocketClientBaseEncoder implements IEncoder<Object,TextWebSocketFrame> {

    @Override
    public TextWebSocketFrame encode(Object data) throws EncoderException {
        if (data instanceof TextWebSocketFrame) {
            // The duplicate shares content and raises the reference count, so the caller's frame
            // stays valid after this one is released.
            return ((TextWebSocketFrame) data).retainedDuplicate();
        } else if (data instanceof String){
            return new TextWebSocketFrame((String) data);
        }
        // Any other type, including null, yields null.
        return null;
    }

}
