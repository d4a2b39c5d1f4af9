package site.evviren.dframe.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.ssssssss.magicapi.core.model.ApiInfo;

import site.evviren.dframe.DframeTestSupport;
import site.evviren.dframe.admin.config.ApiAutoConfig;
import site.evviren.dframe.ssoserver.config.SsoApiScriptConfig;

@ExtendWith(OutputCaptureExtension.class)
class InitialScriptsTest extends DframeTestSupport {

    @Autowired
    ApiAutoConfig apiAutoConfig;

    @Autowired
    SsoApiScriptConfig ssoApiScriptConfig;

    @Test
    void firstStartImportsEveryScriptAndLaterStartsSkip(CapturedOutput output) throws Exception {
        assertDframeGroupHoldsSystemGroup();
        assertThat(magicAPIService.<Object>invoke("/ssocoinfig/getssoclient", Map.of())).isEqualTo(BASE + "/sso/login*");

        ssoApiScriptConfig.run(null);
        apiAutoConfig.run(null);
        assertThat(output).contains("系统已经存在dframe节点接口数据，不需要再做操作", "admin 脚本已经存在，无需操作");
    }

    @Test
    void scriptsOfOtherGroupsOutliveTheImportWhenTheDframeGroupIsMissing() throws Exception {
        assertThat(script("return 'kept'", Map.of())).isEqualTo("kept");
        List<ApiInfo> kept = resourceService.listFiles(groupId("test"));
        resourceService.delete(groupId("dframe"));

        ssoApiScriptConfig.run(null);
        apiAutoConfig.run(null);
        assertThat(resourceService.<ApiInfo>listFiles(groupId("test"))).extracting(ApiInfo::getId)
                .containsAll(kept.stream().map(ApiInfo::getId).toList());
        // the dframe group is back, with the login script and the admin group /system
        assertThat(resourceService.<ApiInfo>listFiles(groupId("dframe"))).extracting(ApiInfo::getPath).contains("/system/security/login");
        assertDframeGroupHoldsSystemGroup();
    }

    private void assertDframeGroupHoldsSystemGroup() {
        assertThat(resourceService.tree("api").getChildren()).anyMatch(node -> "dframe".equals(node.getNode().getName())
                && node.getChildren().stream().anyMatch(child -> "/system".equals(child.getNode().getPath())));
    }

    private String groupId(String name) {
        return apiGroup(name).orElseThrow().getId();
    }
}
