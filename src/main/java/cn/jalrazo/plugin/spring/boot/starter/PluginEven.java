/*
 * Declares the lifecycle callbacks a plugin gets: install, uninstall, stop and start.
 */
package cn.jalrazo.plugin.spring.boot.starter;

/**
 * 插件相关事件回调 ，插件存在多态方法
 */
public interface PluginEven {

    /**
     * 安装触发该事件
     */
    public void install();

    /**
     * 卸载触发改事件
     */
    public void uninstall();

    public void stop();
    public void start();

}
