package cn.selronia.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * 类工具
 */
public class ClassUtil {
    /**
     * 通过无参构造方法创建对象
     * @param clazz 类，为 null 时返回 null
     * @param <T> 类型
     * @return 新对象
     * @throws InvocationTargetException 构造方法异常
     * @throws NoSuchMethodException 没有无参构造方法
     * @throws InstantiationException 抽象类
     * @throws IllegalAccessException 无访问权限
     */
    public static <T> T instance(Class<T> clazz) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        return null == clazz ? null : clazz.getDeclaredConstructor().newInstance();
    }
}
