/*
 * Dev-mode PluginClassLoader that remembers the compiled-classes location it was built on, so
 * DevPluginLoader can match that location as the plugin's file.
 */
package cn.jalrazo.plugin.spring.boot.starter.dev;

import cn.jalrazo.plugin.spring.boot.starter.PluginClassLoader;

import java.io.File;
import java.net.MalformedURLException;

/**
 * 开发中插件的类加载器：插件类编译到的目录（或jar）
 */
public class DevPluginClassLoader extends PluginClassLoader {

    private final File classFile;

    public DevPluginClassLoader(File classFile, ClassLoader parent) throws MalformedURLException {
        super(classFile, parent);
        this.classFile = classFile;
    }

    public File getClassFile() {
        return classFile;
    }
}
