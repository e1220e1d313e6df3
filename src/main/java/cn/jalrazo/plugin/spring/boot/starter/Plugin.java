/*
 * A runtime-retained annotation put on a class to describe a plugin. id, name, version and
 * versionCode must be given, while author and description default to empty.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件描述
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Plugin {
    /**
     * 插件id 每个插件不一样
     *
     * @return
     */
    String id();

    /**
     * 插件名
     *
     * @return
     */
    String name();

    /**
     * 插件作者
     *
     * @return
     */
    String author() default "";

    /**
     * 插件版本 1.0.0
     *
     * @return
     */
    String version();

    /**
     * 插件描述
     *
     * @return
     */
    String description() default "";

    /**
     * The manager's update compares this number and accepts only a strictly greater value than the
     * installed one.
     */
    int versionCode();
}
