package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.exception.PluginLoadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 插件加载
 */
public interface PluginLoader {
    /**
     * 加载
     *
     * @param file
     * @return
     * @throws IOException
     * @throws PluginLoadException
     */
    PluginWrapper load(File file) throws IOException, PluginLoadException;

    /**
     * DefaultPluginManger chooses its loader without calling this or fileInspect. It always takes
     * the JarPluginLoader bean.
     */
    boolean isApplicable(File file);

    /**
     * 判断文件是否适用改插件Loader
     *
     * @param file 文件
     * @return true 适用
     * @throws FileNotFoundException
     * @throws PluginLoadException
     */
    boolean fileInspect(File file) throws FileNotFoundException, PluginLoadException;
}
