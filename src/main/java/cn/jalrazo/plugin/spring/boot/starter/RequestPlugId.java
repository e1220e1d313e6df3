/*
 * Declares one lookup that maps an HTTP servlet request to a plugin id.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import javax.servlet.http.HttpServletRequest;

/**
 * 获取请求的插件id
 */
public interface RequestPlugId {
    String getPlugId(HttpServletRequest httpServletRequest);
}
