/*
 * Makes a plugin request look as if the URL-mode prefix /{visitLKey}/{plugId} were not there. The
 * two-argument constructor checks for the prefix and stores it, and getServletPath and
 * getRequestURI then cut that many characters, while getHttpServletRequest still returns the
 * request unchanged.
 */
package cn.jalrazo.plugin.spring.boot.starter.contorller;

import cn.jalrazo.plugin.spring.boot.starter.properties.PluginProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {

    private HttpServletRequest httpServletRequest;

    /**
     * url 方式访问时去掉的 /{visitLKey}/{插件id}
     */
    private String urlPrefix = "";

    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
        httpServletRequest = request;
    }

    public PluginHttpRequestWrapper(HttpServletRequest request, String plugId) {
        this(request);
        String prefix = "/" + PluginProperties.getMainPlugProperties().getVisitLKey() + "/" + plugId;
        // Adding "/" to both sides matches "/plugId/demo" and "/plugId/demo/x" but not
        // "/plugId/demox"; with no match urlPrefix stays empty and nothing is cut.
        if ((request.getServletPath() + "/").startsWith(prefix + "/")) {
            urlPrefix = prefix;
        }
    }

    @Override
    public String getRequestURI() {
        // Expects the URI to be the context path followed by the prefix: context "/app", URI
        // "/app/plugId/demo/api/list" and prefix "/plugId/demo" give substring(16) = "/api/list",
        // returned as "/app/api/list".
        return getContextPath() + super.getRequestURI().substring(getContextPath().length() + urlPrefix.length());
    }

    @Override
    public String getServletPath() {
        return super.getServletPath().substring(urlPrefix.length());
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

}
