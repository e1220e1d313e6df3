/*
 * Checks dev mode end to end: a plugin compiled to a directory is registered through DevPluginRun,
 * then a host must serve it through all three access ways without installing anything.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.dev.DevPluginRun;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DevPluginRunTest {

    @TempDir
    File dir;

    @Test
    void hostStartedAfterDevPluginRunRunsThePluginFromItsClasses() throws Exception {
        File classes = TestPlugins.compile(new File(dir, "classes"), "d", 1, "application.properties", "greeting=dev");
        // The compiled classes can be reached only through this child loader, as in a plugin
        // project running beside the host.
        URLClassLoader pluginProject = new URLClassLoader(new URL[]{classes.toURI().toURL()}, getClass().getClassLoader());
        DevPluginRun.run(pluginProject.loadClass("p.Main"));
        File path = new File(dir, "plug");
        try (ConfigurableApplicationContext host = TestPlugins.host(path)) {
            String dev = "{\"greeting\":\"dev\"}";
            assertEquals(dev, get(host, "/hello", "plugId", "d"));
            assertEquals(dev, get(host, "/hello?plugId=d"));
            assertEquals(dev, get(host, "/plugId/d/hello"));
            // A dev plugin runs with no install record and no jar copied into the plugin path.
            assertEquals(Collections.emptyList(), host.getBean(PluginManger.class).getInstallInfo());
            assertEquals(0, path.listFiles((folder, name) -> name.endsWith(".jar")).length);
        }
    }
}
