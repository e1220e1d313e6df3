/*
 * Tests request routing through a host with installed plugins: each access way (header, query, URL
 * path), two plugins side by side, falling through to the host's own /hello, and the effect of the
 * visit, visit-l-key, auto-visit and auto-controller properties.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import java.io.File;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.get;
import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.host;
import static cn.jalrazo.plugin.spring.boot.starter.TestPlugins.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginWebTest {

    /**
     * The JSON body from plugin a's /hello; the host's own /hello answers plain host.
     */
    private static final String A = "{\"greeting\":\"a\"}";

    @TempDir
    File dir;

    private ConfigurableApplicationContext hostWithPluginA(String... args) throws Exception {
        ConfigurableApplicationContext host = host(dir, args);
        host.getBean(PluginManger.class).install(jar("a", 1));
        return host;
    }

    @Test
    void headerQueryAndUrlAreAnsweredByThePluginInJson() throws Exception {
        try (ConfigurableApplicationContext host = hostWithPluginA()) {
            assertEquals(A, get(host, "/hello", "plugId", "a"));
            assertEquals(A, get(host, "/hello?plugId=a"));
            // The URL way puts key and id in front of the path, and the plugin's /hello still
            // answers.
            assertEquals(A, get(host, "/plugId/a/hello"));
        }
    }

    @Test
    void twoPluginsAnswerTheirOwnRequests() throws Exception {
        try (ConfigurableApplicationContext host = hostWithPluginA()) {
            host.getBean(PluginManger.class).install(jar("b", 1));
            assertEquals("{\"greeting\":\"b\"}", get(host, "/hello", "plugId", "b"));
            assertEquals(A, get(host, "/hello", "plugId", "a"));
        }
    }

    @Test
    void requestNamingNoRunningPluginIsLeftToTheHost() throws Exception {
        try (ConfigurableApplicationContext host = hostWithPluginA()) {
            // No id, an unknown id and the id of a stopped plugin all reach the host.
            assertEquals("host", get(host, "/hello"));
            assertEquals("host", get(host, "/hello", "plugId", "x"));
            host.getBean(PluginManger.class).stop("a");
            assertEquals("host", get(host, "/hello?plugId=a"));
        }
    }

    @Test
    void wayLeftOutOfVisitFallsThroughToTheHost() throws Exception {
        // With visit set to header only, the query form reaches the host, and the URL form is not
        // routed to a plugin and gets the host's JSON 404 error.
        try (ConfigurableApplicationContext host = hostWithPluginA("--jalrazo.plugin.visit=header")) {
            assertEquals(A, get(host, "/hello", "plugId", "a"));
            assertEquals("host", get(host, "/hello?plugId=a"));
            assertTrue(get(host, "/plugId/a/hello").contains("\"status\":404"));
        }
    }

    @Test
    void otherVisitKeyIsUsedInAllThreeWays() throws Exception {
        // A new key renames the header, the query parameter and the path segment alike, so plugId
        // no longer routes.
        try (ConfigurableApplicationContext host = hostWithPluginA("--jalrazo.plugin.visit-l-key=pid")) {
            assertEquals(A, get(host, "/hello", "pid", "a"));
            assertEquals(A, get(host, "/hello?pid=a"));
            assertEquals(A, get(host, "/pid/a/hello"));
            assertEquals("host", get(host, "/hello", "plugId", "a"));
        }
    }

    /**
     * Host-side RequestPlugId that reads the X-Plugin header, used once auto-visit turns the
     * default off.
     */
    static class OwnPlugId {
        @Bean
        RequestPlugId requestPlugId() {
            return (HttpServletRequest request) -> request.getHeader("X-Plugin");
        }
    }

    @Test
    void autoVisitOffLeavesRecognitionToTheHostsOwnRequestPlugId() throws Exception {
        try (ConfigurableApplicationContext host = host(new Class<?>[]{TestPlugins.Host.class, OwnPlugId.class}, dir, "--jalrazo.plugin.auto-visit=false")) {
            host.getBean(PluginManger.class).install(jar("a", 1));
            // The default recognition is gone, so plugId is ignored, while the X-Plugin header
            // routes to a.
            assertEquals("host", get(host, "/hello", "plugId", "a"));
            assertEquals(A, get(host, "/hello", "X-Plugin", "a"));
        }
    }

    @Test
    void autoControllerOffLeavesRequestsToTheHost() throws Exception {
        // With no filter registered, even a valid id in the header reaches the host.
        try (ConfigurableApplicationContext host = hostWithPluginA("--jalrazo.plugin.auto-controller=false")) {
            assertEquals("host", get(host, "/hello", "plugId", "a"));
        }
    }
}
