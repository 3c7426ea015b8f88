/*
 * Turns outgoing strings or text frames into WebSocket text frames, returning null for any other
 * type.
 */
package cn.selronia.getty.client.base;

import cn.selronia.getty.codec.IEncoder;

import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Websocket 客户端
 */
public class WebsocketClientBaseEncoder implements IEncoder<Object, TextWebSocketFrame> {
    @Override
    public TextWebSocketFrame encode(Object data) throws EncoderException {
        if (data instanceof TextWebSocketFrame) {
            // The duplicate holds its own reference, so releasing the caller's original does not
            // free the frame being written.
            return ((TextWebSocketFrame) data).retainedDuplicate();
        } else if (data instanceof String) {
            return new TextWebSocketFrame((String) data);
        }
        return null;
    }
}
