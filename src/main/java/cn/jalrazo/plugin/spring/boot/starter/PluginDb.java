package cn.jalrazo.plugin.spring.boot.starter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * install  to db
 */
public interface PluginDb {

    /**
     * @return
     * @throws IOException
     */
    Map<String, PluginDbInfo> read() throws IOException;

    /**
     * 卸载插件
     *
     * @param pluginId
     * @return
     * @throws IOException
     */
    PluginDbInfo uninstall(String pluginId) throws IOException;

    /**
     * The manager calls this only for a running plugin, before the wrapper is removed from its
     * map.
     */
    void stop(String pluginId) throws IOException;

    /**
     * 安装插件
     *
     * @param plugin
     * @param file
     * @throws IOException
     */
    void install(Plugin plugin, File file) throws IOException;

    /**
     * 启动插件
     *
     * @param pluginId
     * @throws IOException
     */
    String start(String pluginId) throws IOException;

    /**
     * 升级插件
     *
     * @param plugin
     * @param file
     * @throws IOException
     */
    void update(Plugin plugin, File file) throws IOException;

    /**
     * install, update and uninstall all check this first. install refuses any id for which it is
     * true.
     */
    boolean isInstall(String pluginId) throws IOException;
}
