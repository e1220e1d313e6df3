/*
 * Keeps the plugin class and its dev class loader in static fields that DevPluginLoader reads
 * later; run sets both together, and both are null before then.
 */
package cn.jalrazo.plugin.spring.boot.starter.dev;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

/**
 * 开发模式：在插件工程里先调用 run(插件类)，再在同一JVM启动宿主，插件不打jar直接运行
 */
public class DevPluginRun {

    private static Class<?> plugDevClass;
    private static DevPluginClassLoader devPluginClassLoader;

    public static void run(Class<?> plugClass) throws URISyntaxException, MalformedURLException {
        // The code source is the directory or jar the class was loaded from, such as a build's
        // classes output.
        File classFile = new File(plugClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        devPluginClassLoader = new DevPluginClassLoader(classFile, plugClass.getClassLoader());
        plugDevClass = plugClass;
        // This system property turns on DevPluginLoader's @ConditionalOnProperty, so it must be
        // set before the host context is created.
        System.setProperty("jalrazo.plugin.run-mode", "dev");
    }

    public static Class<?> getPlugDevClass() {
        return plugDevClass;
    }

    public static DevPluginClassLoader getDevPluginClassLoader() {
        return devPluginClassLoader;
    }
}
