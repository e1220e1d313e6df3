/*
 * Checked exception that carries a second message, zh_msg, next to the standard one; Lombok's
 * @Getter generates its accessor.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

import lombok.Getter;

@Getter
public class PluginException extends Exception {
    private String zh_msg;

    public PluginException(String message,String zh_msg) {
        super(message);
        this.zh_msg = zh_msg;
    }

    public PluginException(String message, String zh_msg, Throwable cause) {
        super(message, cause);
        this.zh_msg = zh_msg;
    }

    /**
     * Constructors without zh_msg leave it null, so callers reading it must allow for that.
     */
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
