/*
 * Raised when a file cannot become a plugin, such as a non-jar or a jar without an @Plugin class;
 * one form also keeps the cause.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

public class PluginLoadException extends PluginException {
    public PluginLoadException(String message, String zh_msg) {
        super(message, zh_msg);
    }

    public PluginLoadException(String message, String zh_msg, Throwable cause) {
        super(message, zh_msg, cause);
    }
}
