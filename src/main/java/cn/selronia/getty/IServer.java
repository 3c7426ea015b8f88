package cn.selronia.getty;

/**
 * 服务基类
 *
 */
public interface IServer {
    /**
     * 配置信息
     * @return 配置信息
     */
    IConfig getConfig();

    /**
     * 开始服务
     *
     * @throws Exception 初始化错误
     */
    void start() throws Exception;

    /**
     * 关闭服务
     */
    void stop();
}
