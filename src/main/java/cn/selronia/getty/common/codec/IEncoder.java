/*
 * Single-method encoding contract that turns an EP input into an ER result.
 */
package cn.selronia.getty.common.codec;

import io.netty.handler.codec.EncoderException;

public interface IEncoder<EP, ER> {

    ER encode(EP message) throws EncoderException;

}
