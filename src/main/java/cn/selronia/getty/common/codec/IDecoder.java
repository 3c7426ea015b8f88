/*
 * Single-method decoding contract that turns a DP input into a DR result.
 */
package cn.selronia.getty.common.codec;

import io.netty.handler.codec.DecoderException;

public interface IDecoder<DP, DR> {

    DR decode(DP message) throws DecoderException, ClassNotFoundException;

}
