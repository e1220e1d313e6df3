/*
 * Empty Spring configuration that only imports Spring Boot's
 * HttpMessageConvertersAutoConfiguration into whatever context registers this class.
 */
package cn.jalrazo.plugin.spring.boot.starter.plugin.autoconfiguration.http;

import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration

@Import({
        HttpMessageConvertersAutoConfiguration.class
})
public class PluginHttpMessageConvertersAutoConfiguration {
}
