package cn.selronia.utils;

/**
 * 网络工具
 */
public class RemotingUtil {
    /**
     * 是否 Linux 平台
     * @return true：是 false：不是
     */
    public static boolean isLinuxPlatform() {
        String osName = System.getProperty("os.name");
        return null != osName && osName.toLowerCase().startsWith("linux");
    }
}
