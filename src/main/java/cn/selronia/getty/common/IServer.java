/*
 * Lifecycle contract: expose the configuration, start (which may throw), and stop.
 */
package cn.selronia.getty.common;

public interface IServer {

    IConfig getConfig();

    void start() throws Exception;

    void stop();

}
