/*
 * Turns an incoming WebSocket text frame into its payload string, decoded as UTF-8.
 */
package cn.selronia.getty.client.base;

import cn.selronia.getty.codec.IDecoder;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Websocket 客户端
 */
public class WebsocketClientBaseDecoder implements IDecoder<TextWebSocketFrame, String> {
    @Override
    public String decode(TextWebSocketFrame data) throws DecoderException {
        return data.text();
    }
}
