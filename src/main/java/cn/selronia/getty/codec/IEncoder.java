/*
 * Generic encoder contract that turns an EP input into an ER result.
 */
package cn.selronia.getty.codec;

import io.netty.handler.codec.EncoderException;

public interface IEncoder<EP,ER> {
    ER encode(EP encodeData)  throws EncoderException;
}
