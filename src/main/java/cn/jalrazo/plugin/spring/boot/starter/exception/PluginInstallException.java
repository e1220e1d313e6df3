/*
 * Install failure, such as an id already installed, with English and Chinese messages.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

public class PluginInstallException extends PluginException {
    public PluginInstallException(String message, String zh_msg) {
        super(message, zh_msg);
    }
}
