/*
 * Drives DefaultPluginManger through real host contexts on a temporary plugin folder and checks
 * install records, jars on disk, running state and the order of lifecycle callbacks across
 * install, update, stop, start, uninstall, restart and shutdown. The static events list outlives
 * each test instance, so it is cleared before every test.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.exception.PluginInstallException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginLoadException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginUpdateException;
import cn.jalrazo.plugin.spring.boot.starter.properties.PluginProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.events;
import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.host;
import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.jar;
import static org.junit.jupiter.api.Assertions.*;

class PluginMangerTest {

    @TempDir
    File dir;

    @BeforeEach
    void clearEvents() {
        events.clear();
    }

    private int jars() {
        // Counts the jars copied into the plugin folder; plugin.json and the data folder are not
        // counted.
        return dir.listFiles((folder, name) -> name.endsWith(".jar")).length;
    }

    private PluginDbInfo.StateEnum state(PluginManger manger, String id) throws Exception {
        // Reads the state from the stored record, not from the running set; get fails the test if
        // the id has no record.
        return manger.getInstallInfo().stream().filter(info -> info.getId().equals(id)).findFirst().get().getState();
    }

    @Test
    void hostGetsManagerBindsPropertiesAndMakesFolders() {
        File path = new File(dir, "plugins");
        // The kebab-case visit-l-key binds to getVisitLKey, and the data subfolder must exist
        // right after startup.
        try (ConfigurableApplicationContext host = host(path, "--jalrazo.plugin.visit-l-key=pid")) {
            assertTrue(host.getBean(PluginManger.class) instanceof DefaultPluginManger);
            assertEquals("pid", host.getBean(PluginProperties.class).getVisitLKey());
            assertTrue(new File(path, "data").isDirectory());
        }
    }

    @Test
    void installWritesRecordsAndStartsPluginTellingEvensInOrder() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            assertEquals("a", manger.install(jar("a", 1)).getPlug().id());
            assertEquals(1, jars());
            // The data folder holds exactly one entry after this install.
            assertEquals(1, new File(dir, "data").list().length);
            assertEquals(PluginDbInfo.StateEnum.RUNNING, state(manger, "a"));
            // For this plugin every start callback comes before any install callback, with Early
            // ahead of Main in each phase.
            assertEquals(Arrays.asList("a.Early.start", "a.Main.start", "a.Early.install", "a.Main.install"), events);
        }
    }

    @Test
    void installRefusesNoJarNoPluginClassAndSameIdTwiceLeavingNoFile() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            // Bytes that are not a jar fail as a load error, and the Chinese message is checked
            // too.
            PluginLoadException notPlugin = assertThrows(PluginLoadException.class, () -> manger.install("no jar".getBytes()));
            assertEquals("不是一个插件", notPlugin.getZh_msg());
            ByteArrayOutputStream noPluginClass = new ByteArrayOutputStream();
            // A valid but empty jar has no @Plugin class, which is also a load error.
            new JarOutputStream(noPluginClass).close();
            assertThrows(PluginLoadException.class, () -> manger.install(noPluginClass.toByteArray()));
            // Neither failure leaves a jar in the plugin folder.
            assertEquals(0, jars());
            manger.install(jar("a", 1));
            // Installing the same id again is refused, and the first jar stays the only one.
            assertThrows(PluginInstallException.class, () -> manger.install(jar("a", 1)));
            assertEquals(1, jars());
        }
    }

    @Test
    void updateReplacesInstalledAndRunningPlugin() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 1));
            PluginWrapper updated = manger.update(jar("a", 2), "a");
            // update returns the new wrapper, which is now the running one for the id; the old jar
            // is removed and the old instance stopped.
            assertSame(updated, manger.getRunningPlug("a"));
            assertEquals(2, manger.getInstallInfo().get(0).getVersionCode());
            assertEquals(1, jars());
            assertTrue(events.contains("a.Main.stop"));
        }
    }

    @Test
    void updateRefusesSameOrLowerVersionOtherIdAndPluginNotInstalled() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 2));
            // Cases in order: equal versionCode, lower versionCode, a jar id that differs from the
            // target, and a target that is not installed. After all four the record still has
            // versionCode 2.
            assertThrows(PluginUpdateException.class, () -> manger.update(jar("a", 2), "a"));
            assertThrows(PluginUpdateException.class, () -> manger.update(jar("a", 1), "a"));
            assertThrows(PluginUpdateException.class, () -> manger.update(jar("b", 3), "a"));
            assertThrows(PluginUpdateException.class, () -> manger.update(jar("b", 3), "b"));
            assertEquals(2, manger.getInstallInfo().get(0).getVersionCode());
        }
    }

    @Test
    void listAnswersInstalledAndRunningPlugins() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 3));
            PluginDbInfo info = manger.getInstallInfo().get(0);
            // The record mirrors the test jar's annotation: id and name a, version "1",
            // versionCode 3, empty author and description.
            assertEquals(Arrays.asList("a", "a", "1", 3, "", ""), Arrays.asList(info.getId(), info.getName(), info.getVersion(), info.getVersionCode(), info.getAuthor(), info.getDescription()));
            assertTrue(new File(info.getPath()).isFile());
            assertTrue(manger.containsPlugInstall("a") && manger.containsPlugRun("a"));
            assertFalse(manger.containsPlugInstall("x") || manger.containsPlugRun("x"));
            // getPluginRunning holds the same wrapper instance that getRunningPlug returns.
            assertSame(manger.getRunningPlug("a"), manger.getPluginRunning().get(0));
        }
    }

    @Test
    void stopAndStartAreKeptInTheRecord() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 1));
            // stop is stored as STOP and takes the plugin out of the running set; start turns both
            // back.
            manger.stop("a");
            assertEquals(PluginDbInfo.StateEnum.STOP, state(manger, "a"));
            assertFalse(manger.containsPlugRun("a"));
            assertTrue(events.contains("a.Main.stop"));
            manger.start("a");
            assertEquals(PluginDbInfo.StateEnum.RUNNING, state(manger, "a"));
            assertTrue(manger.containsPlugRun("a"));
            PluginWrapper wrapper = manger.getRunningPlug("a");
            // Calling the wrapper directly bypasses the manager, and starting it again fires only
            // the start callbacks, Early then Main.
            wrapper.stop();
            events.clear();
            wrapper.start();
            assertEquals(Arrays.asList("a.Early.start", "a.Main.start"), events);
        }
    }

    @Test
    void uninstallRemovesRecordAndJarSoItInstallsAgain() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 1));
            manger.uninstall("a");
            // Uninstall drops the record, deletes the jar and fires the uninstall callback, so the
            // same id installs again without the duplicate error.
            assertEquals(Collections.emptyList(), manger.getInstallInfo());
            assertEquals(0, jars());
            assertFalse(manger.containsPlugRun("a"));
            assertTrue(events.contains("a.Main.uninstall"));
            manger.install(jar("a", 1));
        }
    }

    @Test
    void restartStartsPluginsRecordedRunningUnlessAutoLoadIsOff() throws Exception {
        // Three host lifetimes share one folder. The first records a as RUNNING and b as STOP, the
        // second restores only a from those records, and the third turns auto-load off so nothing
        // starts.
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            manger.install(jar("a", 1));
            manger.install(jar("b", 1));
            manger.stop("b");
        }
        try (ConfigurableApplicationContext host = host(dir)) {
            PluginManger manger = host.getBean(PluginManger.class);
            assertTrue(manger.containsPlugRun("a"));
            assertFalse(manger.containsPlugRun("b"));
        }
        try (ConfigurableApplicationContext host = host(dir, "--jalrazo.plugin.auto-load=false")) {
            assertFalse(host.getBean(PluginManger.class).containsPlugRun("a"));
        }
    }

    @Test
    void hostShutdownStopsRunningPlugins() throws Exception {
        // Not in try-with-resources, so events can be cleared after install and only the shutdown
        // callbacks are seen.
        ConfigurableApplicationContext host = host(dir);
        host.getBean(PluginManger.class).install(jar("a", 1));
        events.clear();
        host.close();
        // Closing the host stops running plugins, Early before Main.
        assertEquals(Arrays.asList("a.Early.stop", "a.Main.stop"), events);
    }

    @Test
    void pluginReadsItsOwnPropertiesAndActiveProfile() throws Exception {
        try (ConfigurableApplicationContext host = host(dir)) {
            // The plugin's own application.properties turns on the dev profile and its
            // application-dev.properties overrides greeting, so the answer is dev, not base.
            host.getBean(PluginManger.class).install(jar("a", 1,
                    "application.properties", "spring.profiles.active=dev\ngreeting=base",
                    "application-dev.properties", "greeting=dev"));
            assertEquals("{\"greeting\":\"dev\"}", TestPlugins.get(host, "/hello", "plugId", "a"));
        }
    }
}
