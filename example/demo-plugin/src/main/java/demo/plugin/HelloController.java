/*
 * Sample plugin endpoint that answers GET /hello with a one-entry JSON map holding demo.greeting,
 * resolved from the plugin's own properties.
 */
package demo.plugin;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

    @Value("${demo.greeting}")
    String greeting;

    @GetMapping("/hello")
    public Map<String, String> hello() {
        return Collections.singletonMap("greeting", greeting);
    }
}
