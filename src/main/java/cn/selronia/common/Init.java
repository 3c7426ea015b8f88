package cn.selronia.common;

/**
 * 初始化标记接口，由 GettyCommon.init 根据泛型自动初始化
 */
public interface Init {
    /**
     * 无参初始化
     */
    interface Init0 extends Init {
        /**
         * 初始化
         * @throws Exception 初始化错误
         */
        void init() throws Exception;
    }

    /**
     * 一个参数初始化
     * @param <T> 参数类型
     */
    interface Init1<T> extends Init {
        /**
         * 初始化
         * @param t 参数
         */
        void init(T t);
    }

    /**
     * 两个参数初始化
     * @param <T> 参数类型
     * @param <K> 参数类型
     */
    interface Init2<T, K> extends Init {
    }

    /**
     * 三个参数初始化
     * @param <T> 参数类型
     * @param <K> 参数类型
     * @param <P> 参数类型
     */
    interface Init3<T, K, P> extends Init {
    }
}
