/*
 * Sorts a list in place by @Order or Ordered and returns that same list for chaining.
 */
package cn.jalrazo.plugin.spring.boot.starter.utile;

import java.util.List;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public class SpringApplicationUtil {

    /**
     * 按 @Order / Ordered 排序
     */
    public static <T> List<T> orderSort(List<T> list) {
        AnnotationAwareOrderComparator.sort(list);
        return list;
    }
}
