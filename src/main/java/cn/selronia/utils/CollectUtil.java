package cn.selronia.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 集合工具
 */
public class CollectUtil {
    /**
     * 数组转 Map
     * @param array 数组
     * @param keyFunction 取键的方法
     * @param <K> 键
     * @param <V> 值
     * @return Map
     */
    public static <K, V> Map<K, V> toMap(V[] array, Function<? super V, ? extends K> keyFunction) {
        Map<K, V> map = new HashMap<>();
        for (V value : array) {
            map.put(keyFunction.apply(value), value);
        }
        return map;
    }

    /**
     * 数组转 List
     * @param array 数组
     * @param <T> 元素类型
     * @return List
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... array) {
        return Arrays.asList(array);
    }
}
