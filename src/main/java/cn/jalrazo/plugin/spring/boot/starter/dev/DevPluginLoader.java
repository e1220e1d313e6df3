/*
 * Loader used only when run-mode is dev. It does not scan a jar; it builds the wrapper from the
 * class and class loader that DevPluginRun stored statically.
 */
package cn.jalrazo.plugin.spring.boot.starter.dev;

import cn.jalrazo.plugin.spring.boot.starter.Plugin;
import cn.jalrazo.plugin.spring.boot.starter.PluginLoader;
import cn.jalrazo.plugin.spring.boot.starter.PluginWrapper;

import java.io.File;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 运行模式 dev 时加载 DevPluginRun 记下的插件
 */
@Component
@ConditionalOnProperty(prefix = "jalrazo.plugin", name = "run-mode", havingValue = "dev")
public class DevPluginLoader implements PluginLoader {

    @Override
    public PluginWrapper load(File file) {
        // DevPluginRun.run must have been called first; the file argument only supplies the
        // recorded path.
        Class<?> plugClass = DevPluginRun.getPlugDevClass();
        return new PluginWrapper(file.getPath(), DevPluginRun.getDevPluginClassLoader(), plugClass.getAnnotation(Plugin.class), plugClass);
    }

    @Override
    public boolean isApplicable(File file) {
        // Matches only the exact classes location registered with DevPluginRun.
        return file.equals(DevPluginRun.getDevPluginClassLoader().getClassFile());
    }

    @Override
    public boolean fileInspect(File file) {
        return isApplicable(file);
    }
}
