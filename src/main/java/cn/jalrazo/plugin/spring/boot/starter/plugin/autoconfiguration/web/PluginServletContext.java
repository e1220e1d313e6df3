/*
 * Declares the handler mapping and handler adapter beans that a DispatcherServlet built on a
 * plugin context looks up to find and invoke that plugin's controllers.
 */
package cn.jalrazo.plugin.spring.boot.starter.plugin.autoconfiguration.web;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 插件上下文的 Spring MVC：映射插件的 Controller，用插件的 HttpMessageConverters 转换返回值
 */
@Configuration
public class PluginServletContext {

    @Bean
    public RequestMappingHandlerMapping requestMappingHandlerMapping() {
        // A plain mapping detects the @RequestMapping methods of controller beans in the context
        // it is registered in.
        return new RequestMappingHandlerMapping();
    }

    @Bean
    public RequestMappingHandlerAdapter requestMappingHandlerAdapter(HttpMessageConverters httpMessageConverters) {
        RequestMappingHandlerAdapter adapter = new RequestMappingHandlerAdapter();
        // The adapter's default constructor registers no JSON converter, so the context's
        // converters replace the list; that lets a returned Map be written as JSON.
        adapter.setMessageConverters(httpMessageConverters.getConverters());
        return adapter;
    }
}
