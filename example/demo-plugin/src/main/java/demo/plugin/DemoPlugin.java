/*
 * Example plugin entry class that only logs each lifecycle callback the framework calls on it;
 * JarPluginLoader picks this class because it carries @Plugin.
 */
package demo.plugin;

import cn.jalrazo.plugin.spring.boot.starter.Plugin;
import cn.jalrazo.plugin.spring.boot.starter.PluginEven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id "demo" is the value a request must carry in the configured header, query or URL slot to
 * be routed to this plugin.
 */
@Plugin(id = "demo", name = "Demo", version = "1.0.0", versionCode = 1, author = "jalrazo", description = "demo plugin")
public class DemoPlugin implements PluginEven {

    private static final Logger log = LoggerFactory.getLogger(DemoPlugin.class);

    @Override
    public void install() {
        log.info("demo install");
    }

    @Override
    public void uninstall() {
        log.info("demo uninstall");
    }

    @Override
    public void stop() {
        log.info("demo stop");
    }

    @Override
    public void start() {
        log.info("demo start");
    }
}
