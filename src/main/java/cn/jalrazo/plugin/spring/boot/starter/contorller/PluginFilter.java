/*
 * Runs once per request and chooses between host and plugin: it resolves a plugin id and, only
 * when that plugin is running, hands the whole request to PluginWebManger and does not continue
 * the host chain. Registered unless auto-controller is false.
 */
package cn.jalrazo.plugin.spring.boot.starter.contorller;

import cn.jalrazo.plugin.spring.boot.starter.PluginManger;
import cn.jalrazo.plugin.spring.boot.starter.PluginWebManger;
import cn.jalrazo.plugin.spring.boot.starter.RequestPlugId;

import java.io.IOException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求带运行中插件的id时交给插件处理，否则交给宿主
 */
@Component
@ConditionalOnProperty(prefix = "jalrazo.plugin", name = "auto-controller", matchIfMissing = true)
public class PluginFilter extends OncePerRequestFilter {

    @Autowired
    PluginManger pluginManger;

    @Autowired
    PluginWebManger pluginWebManger;

    @Autowired(required = false)
    RequestPlugId requestPlugId;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // RequestPlugId is optional; with none registered, every request goes to the host.
        String plugId = requestPlugId == null ? null : requestPlugId.getPlugId(request);
        // An unknown id or the id of a stopped plugin also falls through, so ?plugId=x reaches the
        // host's own /hello.
        if (plugId == null || !pluginManger.containsPlugRun(plugId)) {
            filterChain.doFilter(request, response);
            return;
        }
        try {
            pluginWebManger.doService(request, response);
        } catch (Exception ex) {
            // Checked exceptions from plugin dispatch are wrapped to fit the filter's signature.
            throw new ServletException(ex);
        }
    }
}
