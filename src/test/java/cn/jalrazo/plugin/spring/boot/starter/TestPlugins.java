/*
 * Builds real plugin jars at test time and starts Spring Boot hosts that load them. Plugin sources
 * are generated as strings, compiled in memory with the system Java compiler into a directory,
 * given resource files, then packed into a jar held in memory. A host is started on a free port
 * with the plugin path passed as a property, and get fetches URLs from it over HTTP. The generated
 * lifecycle methods write into the shared static events list, which tests read to check call
 * order.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Builds plugin jars for the tests and starts hosts with the starter auto-configured.
 * Each plugin is package p: Main (@Plugin, @Order(2)), Early (@Order(1)), both PluginEven recording into events,
 * and Hello, a controller answering GET /hello with {"greeting": ${greeting}}.
 */
public class TestPlugins {

    /**
     * Generated plugin code adds entries of the form id.Class.event, e.g. "a.Early.start"; the
     * list is synchronized so adds and test reads go through one lock.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    public static class Host {
        /**
         * The host's own /hello returns this plain string, so its answer differs from a plugin's
         * JSON map.
         */
        @Value("${greeting}")
        String greeting;

        @GetMapping("/hello")
        public String hello() {
            return greeting;
        }
    }

    public static ConfigurableApplicationContext host(File path, String... args) {
        return host(new Class<?>[]{Host.class}, path, args);
    }

    /**
     * Port 0 lets the embedded server pick a free port; the caller's args are appended after the
     * two defaults.
     */
    public static ConfigurableApplicationContext host(Class<?>[] sources, File path, String... args) {
        List<String> all = new ArrayList<>(Arrays.asList("--server.port=0", "--jalrazo.plugin.path=" + path));
        all.addAll(Arrays.asList(args));
        return new SpringApplicationBuilder(sources).run(all.toArray(new String[0]));
    }

    /**
     * GET path from the host; header is an optional name and value
     */
    public static String get(ConfigurableApplicationContext host, String path, String... header) {
        HttpHeaders headers = new HttpHeaders();
        // Only exactly two values add a header; any other count, such as one or three, sends none.
        if (header.length == 2) {
            headers.add(header[0], header[1]);
        }
        // The embedded server sets local.server.port to the port it actually bound, which is
        // needed because the host asked for port 0.
        String url = "http://localhost:" + host.getEnvironment().getProperty("local.server.port") + path;
        return new TestRestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    public static byte[] jar(String id, int versionCode, String... resources) throws Exception {
        // Each call compiles into a fresh temp directory, so builds for different ids never share
        // classes.
        Path classes = compile(Files.createTempDirectory("plugin").toFile(), id, versionCode, resources).toPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            // with folder entries, as jar tools write them: Spring's package scan needs them
            for (Path file : files.skip(1).collect(Collectors.toList())) {
                // Jar entry names always use '/', whatever the platform separator.
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                jar.putNextEntry(new JarEntry(Files.isDirectory(file) ? name + "/" : name));
                jar.write(Files.isDirectory(file) ? new byte[0] : Files.readAllBytes(file));
            }
        }
        // The temp directory is removed only after the jar stream is closed; the jar lives on
        // solely as the returned bytes.
        FileSystemUtils.deleteRecursively(classes);
        return bytes.toByteArray();
    }

    /**
     * compiles the plugin into dir; resources are pairs of name and content, application.properties "greeting=id" if none
     */
    public static File compile(File dir, String id, int versionCode, String... resources) throws Exception {
        // All three classes go in package p; Main's @Plugin uses the id as both id and name, a
        // fixed version "1" and the caller's versionCode.
        List<JavaFileObject> sources = Arrays.asList(
                source("Main", "@cn.jalrazo.plugin.spring.boot.starter.Plugin(id = \"" + id + "\", name = \"" + id + "\", version = \"1\", versionCode = " + versionCode + ") @" + Order.class.getName() + "(2)", even(id, "Main")),
                source("Early", "@" + Component.class.getName() + " @" + Order.class.getName() + "(1)", even(id, "Early")),
                source("Hello", "@" + RestController.class.getName(), "@" + Value.class.getName() + "(\"${greeting}\") String greeting; "
                        + "@" + GetMapping.class.getName() + "(\"/hello\") public java.util.Map<String, String> hello() { return java.util.Collections.singletonMap(\"greeting\", greeting); }"));
        // The classpath lists where each of these classes was loaded from, so the generated code
        // can resolve the annotations and PluginEven.
        String classpath = Stream.of(Plugin.class, TestPlugins.class, RestController.class, Value.class, Component.class, Order.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath()).collect(Collectors.joining(File.pathSeparator));
        // Null writer and diagnostic listener send compiler errors to standard error; any error
        // aborts with an exception.
        if (!ToolProvider.getSystemJavaCompiler().getTask(null, null, null, Arrays.asList("-d", dir.getPath(), "-cp", classpath), null, sources).call()) {
            throw new IllegalStateException("plugin did not compile");
        }
        // With no resources, id "a" gives application.properties containing "greeting=a".
        if (resources.length == 0) {
            resources = new String[]{"application.properties", "greeting=" + id};
        }
        // Resources are read as name, content pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < resources.length; i += 2) {
            Files.write(new File(dir, resources[i]).toPath(), resources[i + 1].getBytes());
        }
        return dir;
    }

    /**
     * Produces four no-argument methods; for id "a" and name "Main", stop() adds "a.Main.stop".
     */
    private static String even(String id, String name) {
        StringBuilder body = new StringBuilder();
        for (String event : new String[]{"install", "uninstall", "start", "stop"}) {
            body.append("public void ").append(event).append("() { ").append(TestPlugins.class.getName())
                    .append(".events.add(\"").append(id).append('.').append(name).append('.').append(event).append("\"); } ");
        }
        return body.toString();
    }

    private static JavaFileObject source(String name, String annotations, String body) {
        // Only bodies built by even mention events, so Main and Early implement PluginEven and
        // Hello does not.
        String implement = body.contains("events") ? " implements " + PluginEven.class.getName() : "";
        String code = "package p; " + annotations + " public class " + name + implement + " { " + body + "}";
        // The URI path p/Name.java matches the package and public class name the compiler checks.
        return new SimpleJavaFileObject(URI.create("string:///p/" + name + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }
}
