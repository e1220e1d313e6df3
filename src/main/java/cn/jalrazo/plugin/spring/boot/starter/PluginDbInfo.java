/*
 * Per-plugin record stored in the JSON store; Lombok @Data generates the getters and setters.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import lombok.Data;

/**
 * 已安装插件的记录
 */
@Data
public class PluginDbInfo {
    String id;
    String name;
    String version;
    int versionCode;
    String author;
    String description;
    /**
     * 插件jar路径
     */
    String path;
    StateEnum state;

    public enum StateEnum {
        RUNNING,
        STOP
    }
}
