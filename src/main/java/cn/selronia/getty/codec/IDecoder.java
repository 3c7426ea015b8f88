/*
 * Generic decoder contract that turns a DP input into a DR result.
 */
package cn.selronia.getty.codec;

import io.netty.handler.codec.DecoderException;

public interface IDecoder<DP,DR> {
     DR decode(DP decodeData) throws DecoderException, ClassNotFoundException;
}
