/*
 * Unchecked exception carrying a message and the underlying cause.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

public class PluginRuntimeException extends RuntimeException {
    public PluginRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
