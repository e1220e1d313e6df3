/*
 * Binds the settings under "jalrazo.plugin" and offers static access to the bound bean. The
 * constructor stores the ApplicationContext in a static field, and visits and
 * getMainPlugProperties look the bean up through it, so both need an instance to have been built
 * first.
 */
package cn.jalrazo.plugin.spring.boot.starter.properties;

import java.io.File;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties("jalrazo.plugin")
public class PluginProperties {
    /**
     * Static, so it is shared by every caller of the static helpers; before the constructor runs
     * it is null.
     */
    private static ApplicationContext applicationContext;

    /**
     * Separates the entries of visit, and visits splits on it.
     */
    public final static String separator = ";";



    public PluginProperties(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * 自动加载插件
     */
    private Boolean autoLoad = true;
    /**
     * 自动识别插件访问
     */
    private Boolean autoVisit = true;

    /**
     * 插件访问方式，多个以 ; 分隔
     */
    private String visit = "header" + separator + "query" + separator + "url";
    /**
     * 插件访问Key
     */
    private String visitLKey = "plugId";

    /**
     * 控制是否自动处理插件Controller跳转
     */
    private Boolean autoController = true;
    /**
     * 插件目录
     */
    private String path = System.getProperty("user.dir") + File.separator + "plug";

    /**
     * 运行模式
     */
    private String runMode = "run";



    /**
     * Reads the current bound value at each call, so a changed setting shows up here.
     */
    public static String[] visits() {
        return applicationContext.getBean(PluginProperties.class).getVisit().split(separator);
    }

    public static PluginProperties getMainPlugProperties() {
        return applicationContext.getBean(PluginProperties.class);
    }






    public enum VisitEnum {
        HEADER("HEADER"),
        URL("URL"),
        QUERY("QUERY");

        public String value;

        VisitEnum(String value) {
            this.value = value;
        }
    }

    @Deprecated
    public enum ResourceModeEnum {
        PLUGIN,
        MAIN,
        ONLY_PLUGIN
    }

}
