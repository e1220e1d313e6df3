/*
 * DispatcherServlet tied to one plugin, configured from that plugin when it is built.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.DispatcherServlet;

/**
 * 插件自己的 DispatcherServlet，处理器来自插件上下文
 */
public class PluginDispatcherServlet extends DispatcherServlet {

    public PluginDispatcherServlet(PluginWrapper pluginWrapper) {
        // Handler mappings, adapters and the other strategies are set up right here in the
        // constructor, without the servlet init lifecycle.
        initStrategies(pluginWrapper);
    }

    @Override
    public void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Re-declared as public so code outside the servlet hierarchy can call it.
        super.doService(request, response);
    }
}
