/*
 * Builds a PluginWrapper from a jar by listing its class names, loading each through a new
 * PluginClassLoader and stopping at the first class annotated @Plugin. On success the class loader
 * goes to the wrapper; otherwise it is closed before the failure is thrown.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.exception.PluginLoadException;
import cn.jalrazo.plugin.spring.boot.starter.utile.ClassUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 从jar加载插件
 */
@Component
public class JarPluginLoader implements PluginLoader {

    @Override
    public PluginWrapper load(File file) throws IOException, PluginLoadException {
        List<String> classes;
        try {
            classes = ClassUtil.getClassesPackage(file.getPath());
        } catch (IOException ex) {
            throw new PluginLoadException(file.getName() + " is not a jar", "不是一个jar", ex);
        }
        PluginClassLoader classLoader = new PluginClassLoader(file, PluginClassLoader.class.getClassLoader());
        for (String className : classes) {
            Class<?> plugClass;
            try {
                // With initialize set to false no static initialiser runs, so scanning runs no
                // plugin code.
                plugClass = Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException | LinkageError ex) {
                // A class that cannot be resolved, such as one linking to a missing dependency, is
                // skipped and does not fail the load.
                continue;
            }
            Plugin plugin = plugClass.getAnnotation(Plugin.class);
            if (plugin != null) {
                // The first annotated class in ClassUtil's order becomes the plugin, and any later
                // annotated classes are ignored.
                return new PluginWrapper(file.getPath(), classLoader, plugin, plugClass);
            }
        }
        classLoader.close();
        throw new PluginLoadException(file.getName() + " has no @Plugin class", "没有 @Plugin 类");
    }

    @Override
    public boolean isApplicable(File file) {
        return file.getName().endsWith(".jar");
    }

    @Override
    public boolean fileInspect(File file) throws FileNotFoundException, PluginLoadException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // A missing file throws; a file that exists but is not named .jar returns false.
        return isApplicable(file);
    }
}
