/*
 * Example host REST API under /plugins that passes each management action to the starter's
 * PluginManger and turns the result into a short text reply. Uploaded jars arrive as multipart
 * bytes and are handed over whole. The id path variable selects the installed plugin for update,
 * start, stop and uninstall.
 */
package demo.host;

import cn.jalrazo.plugin.spring.boot.starter.PluginDbInfo;
import cn.jalrazo.plugin.spring.boot.starter.PluginManger;
import cn.jalrazo.plugin.spring.boot.starter.exception.PluginException;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/plugins")
public class PluginController {

    @Autowired
    PluginManger pluginManger;

    @GetMapping
    public List<PluginDbInfo> list() throws IOException {
        return pluginManger.getInstallInfo();
    }

    @PostMapping
    public String install(@RequestParam MultipartFile file) throws Exception {
        // The id in the reply is read from the uploaded jar's @Plugin annotation, not from the
        // request.
        return pluginManger.install(file.getBytes()).getPlug().id() + " installed";
    }

    @PostMapping("/{id}")
    public String update(@PathVariable String id, @RequestParam MultipartFile file) throws Exception {
        return id + " updated to versionCode " + pluginManger.update(file.getBytes(), id).getPlug().versionCode();
    }

    @PostMapping("/{id}/start")
    public String start(@PathVariable String id) throws Exception {
        pluginManger.start(id);
        return id + " started";
    }

    @PostMapping("/{id}/stop")
    public String stop(@PathVariable String id) throws IOException {
        pluginManger.stop(id);
        return id + " stopped";
    }

    @DeleteMapping("/{id}")
    public String uninstall(@PathVariable String id) throws IOException {
        pluginManger.uninstall(id);
        return id + " uninstalled";
    }

    /**
     * Any PluginException from these handlers becomes a 400 with its message as the body; other
     * exceptions keep Spring's default handling.
     */
    @ExceptionHandler(PluginException.class)
    public ResponseEntity<String> pluginException(PluginException ex) {
        return ResponseEntity.badRequest().body(ex.getMessage());
    }
}
