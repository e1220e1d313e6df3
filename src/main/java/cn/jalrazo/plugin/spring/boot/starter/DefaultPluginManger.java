/*
 * Manages plugin jars as a Spring component. install and update write the uploaded bytes to a
 * randomly named .jar under the configured plugin path, load it through the JarPluginLoader bean
 * and record it in PluginDb. Running plugins are kept in a map keyed by plugin id. PluginDb holds
 * the persistent installed and running state, while the map holds only wrappers loaded in this
 * process. afterPropertiesSet creates the plugin and data directories and, when autoLoad is set,
 * starts every plugin recorded as RUNNING plus any dev plugin. When the context closes, every
 * mapped plugin is stopped.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.dev.DevPluginClassLoader;
import cn.jalrazo.plugin.spring.boot.starter.dev.DevPluginLoader;
import cn.jalrazo.plugin.spring.boot.starter.dev.DevPluginRun;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginInstallException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginLoadException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginUpdateException;
import cn.jalrazo.plugin.spring.boot.starter.properties.PluginProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 默认的管理器
 */
@Component
public class DefaultPluginManger implements PluginManger {

    private static final Logger log = LoggerFactory.getLogger(DefaultPluginManger.class);

    @Autowired
    PluginProperties pluginProperties;

    @Autowired
    PluginDb pluginDb;

    @Autowired
    ApplicationContext applicationContext;

    /**
     * Optional bean, used only by autoLoadInstallPlug for the dev plugin.
     */
    @Autowired(required = false)
    DevPluginLoader devPluginLoader;

    /**
     * Wrappers loaded in this process, keyed by plugin id. containsPlugRun, getRunningPlug, start
     * and stop test this map, not PluginDb.
     */
    protected ConcurrentHashMap<String, PluginWrapper> pluginWrapperHashMap = new ConcurrentHashMap<>();

    /**
     * 安装
     *
     * @param bytes
     * @return
     * @throws IOException
     * @throws PluginLoadException
     * @throws PluginInstallException
     */
    @Override
    public PluginWrapper install(byte[] bytes) throws IOException, PluginLoadException, PluginInstallException {
        // The random UUID keeps new jars from clashing with existing ones. The same name is reused
        // below for the plugin's data directory.
        String pluginFileName = UUID.randomUUID().toString();
        File file = new File(pluginProperties.getPath() + File.separator + pluginFileName + ".jar");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException ex) {
            // A partly written jar is removed before rethrowing, so no broken file stays in the
            // plugin directory.
            file.delete();
            throw ex;
        }
        PluginLoader pluginLoader = getPluginLoader(file);
        PluginWrapper plugin;
        try {
            plugin = pluginLoader.load(file);
        } catch (PluginLoadException ex) {
            log.warn("delete " + file.getPath());
            file.delete();
            // Rethrown with a user-facing message, keeping the original message and cause.
            throw new PluginLoadException(ex.getMessage(), "不是一个插件", ex.getCause());
        }
        // The duplicate check needs the id from the loaded annotation, so it can only run after
        // loading. On a duplicate the new jar is deleted and PluginDb is left unchanged.
        if (pluginDb.isInstall(plugin.getPlug().id())) {
            file.delete();
            log.warn("pluginId " + plugin.getPlug().id() + " name:" + plugin.getPlug().name() + " 已安装");
            throw new PluginInstallException("pluginId " + plugin.getPlug().id() + " name:" + plugin.getPlug().name() + " is install", "pluginId " + plugin.getPlug().id() + " name:" + plugin.getPlug().name() + " 已安装");
        }
        try {
            pluginDb.install(plugin.getPlug(), file);
        } catch (Exception ex) {
            log.error("db 存储异常");
            log.error(ex.getMessage(), ex);
            file.delete();
            throw ex;
        }
        // The data directory is named after the jar's UUID, giving data/<uuid> beside <uuid>.jar,
        // not after the plugin id.
        File pluginData = new File(pluginProperties.getPath() + File.separator + "data" + File.separator + pluginFileName);
        if (!pluginData.exists()) {
            pluginData.mkdirs();
        }
        // The wrapper is mapped before install() runs. install() starts the plugin context and
        // then calls each install callback.
        pluginWrapperHashMap.put(plugin.getPlug().id(), plugin);
        plugin.install();
        return plugin;
    }

    /**
     * 升级插件
     *
     * @param bytes
     * @param pluginId 需要升级插件id
     * @return
     * @throws IOException
     * @throws PluginLoadException
     * @throws PluginUpdateException
     */
    @Override
    public PluginWrapper update(byte[] bytes, String pluginId) throws IOException, PluginLoadException, PluginUpdateException {
        File file = new File(pluginProperties.getPath() + File.separator + UUID.randomUUID().toString() + ".jar");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException ex) {
            file.delete();
            throw ex;
        }
        PluginLoader pluginLoader = getPluginLoader(file);
        PluginWrapper plugin;
        try {
            plugin = pluginLoader.load(file);
        } catch (PluginLoadException ex) {
            file.delete();
            throw ex;
        }
        // Each rejection deletes the new jar. A plugin is rejected if its id differs from
        // pluginId, if PluginDb has no such id, or if its versionCode is not strictly greater than
        // the installed one. For example, with 3 installed, an upload of 3 or 2 fails and an
        // upload of 4 proceeds.
        if (plugin.getPlug().id().equals(pluginId)) {
            if (pluginDb.isInstall(pluginId)) {
                PluginDbInfo dbInfo = pluginDb.read().get(pluginId);
                if (dbInfo.getVersionCode() == plugin.getPlug().versionCode()) {
                    file.delete();
                    log.warn("安装版本一致： versionCode:" + dbInfo.getVersionCode());
                    throw new PluginUpdateException("version  inconsistency，not update", "与安装版本一致，无法更新");
                } else if (dbInfo.getVersionCode() > plugin.getPlug().versionCode()) {
                    file.delete();
                    log.warn("安装版本大于更新版本，无法更新。versionCode {} > {}", dbInfo.getVersionCode(), plugin.getPlug().versionCode());
                    throw new PluginUpdateException("Installation version is greater than update version, unable to update", "安装版本大于更新版本，无法更新。");
                }
                try {
                    // PluginDb is updated first. Only if the old version is currently mapped is
                    // the new one started; put then returns the old wrapper, which is stopped, so
                    // both run briefly. Otherwise the new wrapper is returned unstarted and
                    // unmapped.
                    pluginDb.update(plugin.getPlug(), file);
                    if (pluginWrapperHashMap.containsKey(pluginId)) {
                        plugin.start();
                        pluginWrapperHashMap.put(pluginId, plugin).stop();
                    }
                    return plugin;
                } catch (IOException ex) {
                    log.error("db 存储异常");
                    log.error(ex.getMessage());
                    file.delete();
                    throw ex;
                }
            } else {
                file.delete();
                log.warn("插件未安装,无法更新。pluginId:{}", pluginId);
                throw new PluginUpdateException("plugin is not install。pluginId:" + pluginId, "插件未安装,无法更新pluginId:" + pluginId);
            }
        } else {
            file.delete();
            log.warn("new plug id:" + plugin.getPlug().id() + " old plug id:" + pluginId + " \n 更新源不一致");
            throw new PluginUpdateException("new plug id:" + plugin.getPlug().id() + " old plug id:" + pluginId + " \n 更新源不一致");
        }
    }

    /**
     * 获取安装的信息，解析可能错误
     *
     * @return
     * @throws IOException
     */
    @Override
    public List<PluginDbInfo> getInstallInfo() throws IOException {
        return new ArrayList<>(pluginDb.read().values());
    }

    /**
     * 根据插件id获取 已启动的插件
     *
     * @param pluginId
     * @return
     */
    @Override
    public PluginWrapper getRunningPlug(String pluginId) {
        return pluginWrapperHashMap.get(pluginId);
    }

    /**
     * 是否安装
     *
     * @param pluginId
     * @return
     * @throws IOException
     */
    @Override
    public boolean containsPlugInstall(String pluginId) throws IOException {
        return pluginDb.read().containsKey(pluginId);
    }

    /**
     * 插件是否已启动
     *
     * @param pluginId
     * @return
     */
    @Override
    public boolean containsPlugRun(String pluginId) {
        return pluginWrapperHashMap.containsKey(pluginId);
    }

    /**
     * 获取已启动插件
     *
     * @return
     */
    @Override
    public List<PluginWrapper> getPluginRunning() {
        return new ArrayList<>(pluginWrapperHashMap.values());
    }

    /**
     * 自动加载
     *
     * @throws IOException
     * @throws PluginLoadException
     */
    @Override
    public void autoLoadInstallPlug() throws IOException, PluginLoadException {
        Collection<PluginDbInfo> values = pluginDb.read().values();
        for (PluginDbInfo value : values) {
            // Only records whose stored state is RUNNING are started, and start() skips ids
            // already mapped.
            if (value.state == PluginDbInfo.StateEnum.RUNNING) {
                start(value.id);
            }
        }
        // A dev plugin exists when DevPluginRun holds a class loader. It is loaded from that
        // loader's class file, started, then mapped under its own id.
        if (DevPluginRun.getDevPluginClassLoader() != null) {
            DevPluginClassLoader devPluginClassLoader = DevPluginRun.getDevPluginClassLoader();
            PluginWrapper pluginWrapper = devPluginLoader.load(devPluginClassLoader.getClassFile());
            pluginWrapper.start();
            pluginWrapperHashMap.put(pluginWrapper.getPlug().id(), pluginWrapper);
        }
    }

    @Override
    public void start(String pluginId) throws IOException, PluginLoadException {
        // A repeated start on an already mapped id returns early with a warning and loads nothing.
        if (pluginWrapperHashMap.containsKey(pluginId)) {
            log.warn("插件 {} 已运行", pluginId);
            return;
        }
        // PluginDb.start returns the jar path to load. It runs before loading, so a load failure
        // leaves the plugin unmapped.
        String startPath = pluginDb.start(pluginId);
        File file = new File(startPath);
        PluginLoader pluginLoader = getPluginLoader(file);
        PluginWrapper plugin = pluginLoader.load(file);
        pluginWrapperHashMap.put(pluginId, plugin);
        plugin.start();
    }

    @Override
    public void stop(String pluginId) throws IOException {
        // Only mapped plugins are stopped. PluginDb is updated first, then the wrapper is removed
        // and stopped.
        if (pluginWrapperHashMap.containsKey(pluginId)) {
            pluginDb.stop(pluginId);
            PluginWrapper plugin = pluginWrapperHashMap.remove(pluginId);
            plugin.stop();
        } else {
            log.warn("插件 {} 未运行", pluginId);
        }
    }

    @Override
    public void uninstall(String pluginId) throws IOException {
        // PluginDb decides whether the id is installed. A plugin that isn't running has no
        // wrapper, so only its record is removed and no uninstall callback fires.
        if (pluginDb.isInstall(pluginId)) {
            pluginDb.uninstall(pluginId);
            PluginWrapper plugin = pluginWrapperHashMap.remove(pluginId);
            if (plugin != null) {
                plugin.uninstall();
            }

        } else {
            log.warn("插件 {} 未安装", pluginId);
        }
    }

    @EventListener
    @Override
    public void sysStop(ContextClosedEvent contextClosedEvent) {
        log.info("系统停止。");
        // Wrappers are stopped but stay in the map. PluginDb is not called, so the states recorded
        // there stay as they were for the next autoLoad.
        for (PluginWrapper plugin : pluginWrapperHashMap.values()) {
            plugin.stop();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs during bean initialisation. It creates the plugin path and its data folder that
        // install later writes into.
        String path = pluginProperties.getPath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 插件数据目录
        File pluginFile = new File(path + File.separator + "data");
        if (!pluginFile.exists()) {
            pluginFile.mkdirs();
        }
        if (pluginProperties.getAutoLoad()) {
            autoLoadInstallPlug();
        }
    }

    /**
     * The file argument is not consulted; every call returns the JarPluginLoader bean from the
     * context.
     */
    private PluginLoader getPluginLoader(File file) {
        return applicationContext.getBean(JarPluginLoader.class);
    }

}
