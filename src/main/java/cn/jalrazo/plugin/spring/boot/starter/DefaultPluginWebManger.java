/*
 * PluginFilter calls this once a request names a running plugin; it resolves the id again, fetches
 * that plugin's wrapper and runs the request through the plugin's own dispatcher servlet instead
 * of the host's.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.contorller.PluginHttpRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 把请求交给其id对应的运行中插件
 */
@Component
public class DefaultPluginWebManger implements PluginWebManger {

    @Autowired
    PluginManger pluginManger;

    @Autowired(required = false)
    RequestPlugId requestPlugId;

    @Override
    public void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String plugId = requestPlugId.getPlugId(request);
        PluginWrapper plugin = pluginManger.getRunningPlug(plugId);
        // The raw request is wrapped together with the id before dispatch, and the host's response
        // object is written to directly.
        plugin.getDispatcherServlet().doService(new PluginHttpRequestWrapper(request, plugId), response);
    }
}
