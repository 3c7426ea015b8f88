/*
 * Turns an incoming WebSocket text frame into its string payload, with no further parsing.
 */
package cn.selronia.getty.server_websocket.client.base;

import cn.selronia.getty.common.codec.IDecoder;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * 基础版解码器 <br>
 */
public class WebsocketClientBaseDecoder implements IDecoder<TextWebSocketFrame,String> {

    @Override
    public String decode(TextWebSocketFrame data) throws DecoderException {
        // Only reads the text; the frame is not released here.
        return data.text();
    }

}
