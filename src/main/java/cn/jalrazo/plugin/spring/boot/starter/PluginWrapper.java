/*
 * Runs each plugin as its own Spring annotation context, using the plugin's class loader. The
 * context is built lazily on the first start(): it registers the plugin class as bean pluginMain
 * and scans the starter's plugin autoconfiguration package and the plugin class's package. It then
 * loads the properties files, refreshes, creates the dispatcher servlet and collects every
 * PluginEven bean in sorted order. install, uninstall, start and stop synchronize on the wrapper,
 * forward to those beans and track a STOP/STARTED flag. Later starts reuse the already active
 * context.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.exception.PluginRuntimeException;
import cn.jalrazo.plugin.spring.boot.starter.plugin.autoconfiguration.web.PluginServletContext;
import cn.jalrazo.plugin.spring.boot.starter.utile.SpringApplicationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationImportSelector;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * 插件的实际
 */
public class PluginWrapper extends AnnotationConfigApplicationContext implements PluginEven {

    private static final Logger log = LoggerFactory.getLogger(PluginWrapper.class);

    private ClassLoader classLoader;
    private Plugin plug;
    private Class<?> plugClass;
    private String path;
    private PluginDispatcherServlet dispatcherServlet;
    /**
     * Sorted PluginEven beans from the plugin context. The list stays empty until the context is
     * first built, so callbacks fired earlier reach no bean.
     */
    private List<PluginEven> evenList = new ArrayList<>();
    /**
     * Checked by start() to ignore repeated starts; stop and uninstall set it back to STOP.
     */
    private Start start = Start.STOP;

    public PluginWrapper(String path, ClassLoader classLoader, Plugin plug, Class<?> plugClass) {
        this.classLoader = classLoader;
        this.plug = plug;
        this.path = path;
        this.plugClass = plugClass;
        // 设置插件类加载器
        super.setClassLoader(classLoader);
    }

    private void initDispatcherServlet() {
        this.dispatcherServlet = new PluginDispatcherServlet(this);
    }

    /**
     * 插件上下文，新建
     */
    private void plugApplicationContextInit() {
        // The thread's context loader is switched to the plugin loader for the whole build. The
        // finally block restores it even on failure, leaving the caller's thread as it was.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            super.setClassLoader(classLoader);
            super.registerBean("pluginMain", plugClass);
            super.register(PluginServletContext.class);
            super.register(AutoConfigurationImportSelector.class);
            super.register(ConfigurationPropertiesAutoConfiguration.class);
            super.scan("cn.jalrazo.plugin.spring.boot.starter.plugin.autoconfiguration");
            super.scan(plugClass.getPackage().getName());
            // Sources are added before refresh(), which creates the beans that read them.
            setPropertySources();
            super.refresh();
            initDispatcherServlet();
            Collection<PluginEven> values = super.getBeansOfType(PluginEven.class).values();
            this.evenList = SpringApplicationUtil.orderSort(new ArrayList<>(values));
            // Calls the context's own start, not the wrapper's start().
            super.start();
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    @Override
    public void install() {
        synchronized (this) {
            log.info("安装插件：{}:{}", this.plug.name(), this.plug.id());
            // The plugin is started first, building the context if needed, so evenList is filled
            // and the start callbacks have run before the install callbacks.
            start();
            for (PluginEven pluginEven : evenList) {
                pluginEven.install();
            }
        }
    }

    @Override
    public void uninstall() {
        synchronized (this) {
            log.info("卸载插件：{}:{}", this.plug.name(), this.plug.id());
            for (PluginEven pluginEven : evenList) {
                pluginEven.uninstall();
            }
            // The context is stopped but not closed, so it stays active and a later start() reuses
            // it.
            super.stop();
            start = Start.STOP;
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            log.info("停止插件：{}:{}", this.plug.name(), this.plug.id());
            for (PluginEven pluginEven : evenList) {
                pluginEven.stop();
            }
            super.stop();
            start = Start.STOP;
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            log.info("启动插件：name:{} id:{}", this.plug.name(), this.plug.id());
            if (start == Start.STARTED) {
                log.warn("插件已启动");
                return;
            }
            start = Start.STARTED;
            // An active context has already been refreshed, so a restart only calls the context's
            // start; otherwise the full build runs.
            if (isActive()) {
                super.start();
            } else {
                plugApplicationContextInit();
            }
            for (PluginEven pluginEven : evenList) {
                pluginEven.start();
            }
        }
    }

    private void setPropertySources() {
        MutablePropertySources mutablePropertySources = this.getEnvironment().getPropertySources();
        PropertiesPropertySourceLoader propertiesPropertySourceLoader = new PropertiesPropertySourceLoader();
        try {
            List<PropertySource<?>> application = propertiesPropertySourceLoader.load("application.properties", getResource("application.properties"));
            if (application.size() == 0) {
                return;
            }
            Object active = application.get(0).getProperty("spring.profiles.active");
            if (active != null) {
                // Profiles are read from spring.profiles.active, split on commas, and walked from
                // last to first with each file appended, followed by application.properties.
                // Earlier sources win lookups, so with "a,b" the order is application-b,
                // application-a, application.
                String[] actives = active.toString().split(",");
                this.getEnvironment().setActiveProfiles(actives);
                for (int i = actives.length - 1; i >= 0; i--) {
                    try {
                        List<PropertySource<?>> propertySources = propertiesPropertySourceLoader.load("application-" + actives[i] + ".properties", getResource("application-" + actives[i] + ".properties"));
                        if (propertySources.size() > 0) {
                            mutablePropertySources.addLast(propertySources.get(0));
                        } else {
                            log.warn("application-" + actives[i] + ".properties is not found");
                        }
                    } catch (Exception ex) {
                        // A failure on one profile file is only logged, so the other profiles
                        // still load.
                        log.warn(ex.getMessage());
                    }
                }
            }
            mutablePropertySources.addLast(application.get(0));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // An IO failure on the base file aborts the context build as PluginRuntimeException.
            throw new PluginRuntimeException(e.getMessage(), e);
        }
    }

    public String getPath() {
        return path;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Plugin getPlug() {
        return plug;
    }

    public Class<?> getPlugClass() {
        return plugClass;
    }

    public PluginDispatcherServlet getDispatcherServlet() {
        return dispatcherServlet;
    }

    public List<PluginEven> getEvenList() {
        return evenList;
    }

    public Start getStart() {
        return start;
    }

    private enum Start {
        STOP,
        STARTED
    }
}
