/*
 * URLClassLoader over a single plugin jar or classes directory.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 插件类加载器：类先找宿主，资源（如 application.properties）先找插件自己
 */
public class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader(File file, ClassLoader parent) throws MalformedURLException {
        super(new URL[]{file.toURI().toURL()}, parent);
    }

    @Override
    public URL getResource(String name) {
        // Resources are looked up in the plugin's own location first and in the parent only if
        // absent, so the plugin's application.properties wins over the host's.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
