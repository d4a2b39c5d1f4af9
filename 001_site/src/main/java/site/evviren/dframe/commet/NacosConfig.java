/*
 * Exposes a magic-api script module named nacosconfig. Its getconfig call fetches one entry from
 * the injected Nacos ConfigService by dataId and group. It parses the text as YAML into Properties
 * for the script and turns a NacosException into an IllegalStateException.
 */
package site.evviren.dframe.commet;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.Properties;

import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.annotation.MagicModule;
import org.ssssssss.script.annotation.Comment;
import org.yaml.snakeyaml.Yaml;

/**
 * magic-api Nacos配置模块
 */
@MagicModule("nacosconfig")
@Component
public class NacosConfig {

    @NacosInjected
    private ConfigService configService;

    @Comment("获取nacos配置属性(仅适用于nacos)")
    public Properties getconfig(@Comment("dataId(nacos配置中心的dataId)") String dataId,
                                @Comment("group(nacos配置中心的group)") String group) {
        try {
            // Waits at most 5000 ms for the server to return the content.
            String content = configService.getConfig(dataId, group, 5000L);
            Yaml yaml = new Yaml();
            return yaml.loadAs(content, Properties.class);
        } catch (NacosException e) {
            // 取不到配置时报错，不把 null 当作配置交给脚本
            throw new IllegalStateException("获取nacos配置失败: " + dataId + ", " + group, e);
        }
    }
}
