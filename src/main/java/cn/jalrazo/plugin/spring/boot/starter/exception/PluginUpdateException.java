/*
 * Update refusal, such as a versionCode that is not higher or a mismatched id; one form has no
 * Chinese message.
 */
package cn.jalrazo.plugin.spring.boot.starter.exception;

public class PluginUpdateException extends PluginException {
    public PluginUpdateException(String message, String zh_msg) {
        super(message, zh_msg);
    }

    public PluginUpdateException(String message) {
        super(message);
    }
}
