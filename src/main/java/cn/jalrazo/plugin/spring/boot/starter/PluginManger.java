package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.exception.PluginInstallException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginLoadException;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginUpdateException;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.ContextClosedEvent;

/**
 * 管理接口
 */
public interface PluginManger extends InitializingBean {

    /**
     * 安装插件
     *
     * @param bytes 插件jar的数据流
     * @return 返回插件
     * @throws IOException            异常
     * @throws PluginLoadException    插件加载异常
     * @throws PluginInstallException 插件安装异常
     */
    PluginWrapper install(byte[] bytes) throws IOException, PluginLoadException, PluginInstallException;

    /**
     * 更新插件
     *
     * @param bytes    插件jar的数据流
     * @param pluginId 需要更新的插件id
     * @return 返回插件
     * @throws IOException            异常
     * @throws PluginLoadException    插件加载异常
     * @throws PluginUpdateException 插件更新异常
     */
    PluginWrapper update(byte[] bytes, String pluginId) throws IOException, PluginLoadException, PluginUpdateException;

    /**
     * 获取安装的信息，解析可能错误
     *
     * @return
     * @throws IOException
     */
    List<PluginDbInfo> getInstallInfo() throws IOException;

    /**
     * 获取运行插件
     *
     * @param pluginId
     * @return
     */
    PluginWrapper getRunningPlug(String pluginId);

    /**
     * The answer comes from the persisted store, so it is true for an installed plugin whether or
     * not it is running.
     */
    boolean containsPlugInstall(String pluginId) throws IOException;

    /**
     * The answer comes only from the in-memory set of loaded wrappers. An installed but stopped
     * plugin gives false, and so does any plugin after stop or uninstall.
     */
    boolean containsPlugRun(String pluginId);

    /**
     * 获取已运行的插件
     *
     * @return
     */
    List<PluginWrapper> getPluginRunning();

    /**
     * 从db 读取已安装的插件，装载, 启动
     */
    void autoLoadInstallPlug() throws IOException, PluginLoadException;

    /**
     * 启动
     *
     * @param pluginId
     * @throws IOException
     * @throws PluginLoadException
     */
    void start(String pluginId) throws IOException, PluginLoadException;

    /**
     * 停止
     *
     * @param pluginId
     * @throws IOException 运行时停止，DB持久跟新
     */
    void stop(String pluginId) throws IOException;

    /**
     * 卸载
     *
     * @param pluginId
     * @throws IOException 从db中移除
     */
    void uninstall(String pluginId) throws IOException;

    /**
     * 系统停止
     *
     * @param contextClosedEvent
     */
    void sysStop(ContextClosedEvent contextClosedEvent);

}
