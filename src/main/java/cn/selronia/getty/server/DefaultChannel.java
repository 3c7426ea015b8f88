/*
 * Concrete channel type that adds nothing to AbstractChannel's behaviour.
 */
package cn.selronia.getty.server;

import cn.selronia.getty.AbstractChannel;

public class DefaultChannel extends AbstractChannel {
}
