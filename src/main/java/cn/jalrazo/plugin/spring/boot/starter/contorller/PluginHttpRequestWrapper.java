package cn.jalrazo.plugin.spring.boot.starter.contorller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {

    private HttpServletRequest httpServletRequest;

    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
        httpServletRequest = request;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

}
