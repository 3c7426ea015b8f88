package cn.selronia.getty;

/**
 * 配置信息
 */
public interface IConfig {
}
