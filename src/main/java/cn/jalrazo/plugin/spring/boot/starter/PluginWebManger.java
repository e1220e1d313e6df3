/*
 * Declares one servlet-level entry point that handles a request and writes its response.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  web 插件管理，访问相应id插件url 处理插件url
 */
public interface PluginWebManger {
    void doService(HttpServletRequest request, HttpServletResponse response)throws Exception ;
}
