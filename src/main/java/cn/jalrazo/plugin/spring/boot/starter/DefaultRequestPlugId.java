/*
 * Tries each configured access way in the configured order and returns the first id found. The key
 * and the list of ways come from static PluginProperties accessors. The bean is registered unless
 * auto-visit is false.
 */
package cn.jalrazo.plugin.spring.boot.starter;

import cn.jalrazo.plugin.spring.boot.starter.properties.PluginProperties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 按配置的访问方式（header;query;url）和 key 取请求的插件id
 */
@Component
@ConditionalOnProperty(prefix = "jalrazo.plugin", name = "auto-visit", matchIfMissing = true)
public class DefaultRequestPlugId implements RequestPlugId {

    @Override
    public String getPlugId(HttpServletRequest httpServletRequest) {
        String key = PluginProperties.getMainPlugProperties().getVisitLKey();
        for (String visit : PluginProperties.visits()) {
            String plugId = null;
            // Each entry is trimmed and upper-cased first, so " header " matches HEADER; an
            // unknown name makes valueOf throw IllegalArgumentException.
            switch (PluginProperties.VisitEnum.valueOf(visit.trim().toUpperCase())) {
                case HEADER:
                    plugId = httpServletRequest.getHeader(key);
                    break;
                case QUERY:
                    // The raw query string is parsed and the first value wins, so
                    // ?plugId=a&plugId=b yields a.
                    plugId = UriComponentsBuilder.newInstance().query(httpServletRequest.getQueryString()).build().getQueryParams().getFirst(key);
                    break;
                case URL:
                    // The context path is cut off before splitting. For /plugId/a/hello the split
                    // gives "", "plugId", "a", "hello", so index 1 must equal the key and index 2
                    // is the id.
                    String[] path = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length()).split("/");
                    if (path.length > 2 && path[1].equals(key)) {
                        plugId = path[2];
                    }
                    break;
            }
            if (plugId != null) {
                return plugId;
            }
        }
        // Null means no way matched, and PluginFilter then leaves the request to the host.
        return null;
    }
}
