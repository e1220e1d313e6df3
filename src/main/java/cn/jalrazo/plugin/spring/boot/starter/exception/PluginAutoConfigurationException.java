/*
 * Exception for plugin auto-configuration failures; each constructor passes its arguments
 * unchanged to the matching PluginException constructor, so zh_msg behaves the same here.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

public class PluginAutoConfigurationException extends PluginException {
    public PluginAutoConfigurationException(String message, String zh_msg) {
        super(message, zh_msg);
    }

    public PluginAutoConfigurationException(String message, String zh_msg, Throwable cause) {
        super(message, zh_msg, cause);
    }

    public PluginAutoConfigurationException(String message) {
        super(message);
    }

    public PluginAutoConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
