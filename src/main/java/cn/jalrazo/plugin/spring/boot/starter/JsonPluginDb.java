/*
 * Stores the install records as one JSON object keyed by plugin id, in plugin.json under the
 * configured plugin path. Each change reads the whole file, edits the map and writes it back
 * pretty-printed, and reading into a LinkedHashMap keeps the file's order. The public methods that
 * change records are synchronized on this bean, so their read-modify-write steps do not
 * interleave.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.properties.PluginProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 插件记录存于插件目录下的 plugin.json
 */
@Component
public class JsonPluginDb implements PluginDb {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    PluginProperties pluginProperties;

    private File dbFile() {
        return new File(pluginProperties.getPath() + File.separator + "plugin.json");
    }

    private void write(Map<String, PluginDbInfo> map) throws IOException {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(dbFile(), map);
    }

    @Override
    public synchronized Map<String, PluginDbInfo> read() throws IOException {
        // Before the first install there is no file, and that counts as an empty store, not an
        // error.
        if (!dbFile().exists()) {
            return new LinkedHashMap<>();
        }
        return objectMapper.readValue(dbFile(), new TypeReference<LinkedHashMap<String, PluginDbInfo>>() {
        });
    }

    @Override
    public synchronized PluginDbInfo uninstall(String pluginId) throws IOException {
        Map<String, PluginDbInfo> map = read();
        // An unknown id still rewrites the file and returns null; a jar is deleted only after its
        // record has been written away.
        PluginDbInfo info = map.remove(pluginId);
        write(map);
        if (info != null) {
            new File(info.path).delete();
        }
        return info;
    }

    @Override
    public synchronized void stop(String pluginId) throws IOException {
        setState(pluginId, PluginDbInfo.StateEnum.STOP);
    }

    @Override
    public synchronized void install(Plugin plugin, File file) throws IOException {
        Map<String, PluginDbInfo> map = read();
        // put replaces any earlier record with the same id, and a fresh install is always recorded
        // RUNNING.
        map.put(plugin.id(), info(plugin, file, PluginDbInfo.StateEnum.RUNNING));
        write(map);
    }

    @Override
    public synchronized String start(String pluginId) throws IOException {
        // Returns the recorded jar path of the plugin now marked RUNNING.
        return setState(pluginId, PluginDbInfo.StateEnum.RUNNING).path;
    }

    @Override
    public synchronized void update(Plugin plugin, File file) throws IOException {
        Map<String, PluginDbInfo> map = read();
        // The new record keeps the previous state, so a stopped plugin stays STOP after an update.
        // put returns the old record, whose jar is deleted once the new map is written.
        PluginDbInfo old = map.put(plugin.id(), info(plugin, file, map.get(plugin.id()).state));
        write(map);
        new File(old.path).delete();
    }

    @Override
    public boolean isInstall(String pluginId) throws IOException {
        return read().containsKey(pluginId);
    }

    private PluginDbInfo setState(String pluginId, PluginDbInfo.StateEnum state) throws IOException {
        Map<String, PluginDbInfo> map = read();
        PluginDbInfo info = map.get(pluginId);
        // The record is changed inside the freshly read map, and that whole map is written back.
        info.state = state;
        write(map);
        return info;
    }

    private PluginDbInfo info(Plugin plugin, File file, PluginDbInfo.StateEnum state) {
        PluginDbInfo info = new PluginDbInfo();
        info.id = plugin.id();
        info.name = plugin.name();
        info.version = plugin.version();
        info.versionCode = plugin.versionCode();
        info.author = plugin.author();
        info.description = plugin.description();
        info.path = file.getPath();
        info.state = state;
        return info;
    }
}
