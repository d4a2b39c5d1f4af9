/*
 * Imports the bundled ssoscript.zip of magic-api scripts at startup unless they are already
 * present. run looks at the api tree. With no api groups it does a full import. With groups but
 * none named dframe it does a partial import. With a dframe group it does nothing. initScript
 * streams the zip from the classpath into MagicResourceService.upload. A false result throws, and
 * that exception escapes the runner and stops application startup.
 */
package site.evviren.dframe.ssoserver.config;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.model.TreeNode;
import org.ssssssss.magicapi.core.service.MagicResourceService;

/*
  SsoApiScriptConfig
  初始化SSO认证脚本
 */
@Order(1)
@Component
public class SsoApiScriptConfig implements ApplicationRunner {
    private final Logger log = LoggerFactory.getLogger(SsoApiScriptConfig.class);
    private static final String DFRAME = "dframe";
    private static final String SCRIPTRESOURCE = "ssoscript.zip";
    @Autowired
    MagicResourceService service;

    @Override
    public void run(ApplicationArguments args) throws Exception {

        //判断是否已经存在接口数据
        if (service.tree() != null && service.tree().get("api") != null && service.tree().get("api").getChildren() != null && service.tree().get("api").getChildren().size() > 0) {
            log.info("系统已经存在接口数据，将进行局部更新.... ");
            // This returns the children of the dframe group, or null if there is no such group. A
            // dframe group whose children are null is therefore treated as missing and triggers a
            // partial import.
            List<TreeNode<Group>> dframenode = getNodesByName(service.tree().get("api").getChildren(), DFRAME);
            if (dframenode != null) {
                log.info("系统已经存在dframe节点接口数据，不需要再做操作");
            } else {//加载初始化脚本
                log.info("已经存在接口数据，不包括dframe，将进行初始化更新...");
                // 局部导入：全量导入会先清空已有的全部脚本
                initScript(false);
            }
        } else {//加载初始化脚本
            log.info("Sso Server 未有接口，将进行初始化导入.......");
            initScript(true);
        }
    }

    private void initScript(boolean isfull) throws Exception {
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(SCRIPTRESOURCE)) {
            boolean upload = service.upload(inputStream, isfull);
            if (!upload) {
                throw new Exception("加载初始脚本异常");
            }
        }
    }

    private List<TreeNode<Group>> getNodesByName(List<TreeNode<Group>> nodes, String nodename) {

        AtomicReference<List<TreeNode<Group>>> rs = new AtomicReference<>();
        // Every node is visited, so if several groups share the name, the last match is the one
        // returned.
        nodes.iterator().forEachRemaining(node -> {
            if (nodename.equals(node.getNode().getName())) {
                rs.set(node.getChildren());
            }
        });
        return rs.get();
    }
}
