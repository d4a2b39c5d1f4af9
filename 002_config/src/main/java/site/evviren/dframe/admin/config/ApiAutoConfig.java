/*
 * After start-up, checks the magic-api resource tree from MagicResourceService and, unless the
 * dframe admin scripts are already there, uploads the bundled dframescript.zip from the classpath.
 * run walks down from the "api" root with getNodesByName and then getNodesByPath. It then calls
 * initScript with full mode when no API groups exist, and partial mode (add or update) otherwise.
 */
package site.evviren.dframe.admin.config;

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

/**
 * Admin 后台功能
 */

@Order(2)
@Component
public class ApiAutoConfig implements ApplicationRunner {

	/**
	 * Group name searched for among the direct children of the "api" root.
	 */
	private final static String DFRAME = "dframe";

	/**
	 * Group path under the dframe node whose presence marks the admin scripts as already imported.
	 */
	private final static String ADMINPATH = "/system";

	private final static String SCRIPTRESOURCE = "dframescript.zip";

	private final Logger log = LoggerFactory.getLogger(ApiAutoConfig.class);
	
	//自动去发布脚本
	@Autowired
	MagicResourceService service;

	/**
	 * Runs once after start-up. The script package is uploaded unless "api" has a child named
	 * "dframe" whose children include a group with path "/system". Every other case uploads, in
	 * full only when "api" has no groups yet.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {

		if (null != service.tree() && null != service.tree().get("api")) {
			// A missing or empty child list means no groups exist yet, so a full import has no
			// existing scripts to clear.
			if (null != service.tree().get("api").getChildren() && service.tree().get("api").getChildren().size() > 0) {
				// 检查 dframe 节点是否存在
				List<TreeNode<Group>> dframenode = getNodesByName(service.tree().get("api").getChildren(), DFRAME);
				if (null != dframenode) {
					if (log.isDebugEnabled()) {
						for (TreeNode<Group> tmp : dframenode) {
							log.debug(tmp.toString());
						}
					}
					log.info("admin 初始化操作，存在dframe 节点，继续确认是否已经初始化完成....");
					// Null means no /system group was found; a /system group with an empty child
					// list still counts as initialised.
					List<TreeNode<Group>> adminnode = getNodesByPath(dframenode, ADMINPATH);
					if (null != adminnode) {
						log.info("admin 脚本已经存在，无需操作");
					} else {
						//需要初始化，新增、更新；局部导入，全量导入会先清空已有的全部脚本
						this.initScript(false);
					}
				} else {
					log.info("admin 需要初始化脚本，且系统已经存在脚本,可能覆盖...");
					this.initScript(false);
				}

			} else {
				log.info("admin 未有接口，将进行初始化导入.......");
				//需要全量初始化，新增、更新
				this.initScript(true);
			}
		} else {
			log.info("应用未有接口，将进行初始化导入.......");
			this.initScript(true);
		}
	}

	/**
	 * 根据目录获取节点的子节点
	 */
	private List<TreeNode<Group>> getNodesByPath(List<TreeNode<Group>> nodes, String path) {
		AtomicReference<List<TreeNode<Group>>> rs = new AtomicReference<List<TreeNode<Group>>>();
		// Every node is visited without stopping, so with duplicate paths the children of the last
		// match are returned; the result is null if nothing matches.
		nodes.iterator().forEachRemaining((node) -> {
			if (path.equals(node.getNode().getPath())) {
				rs.set(node.getChildren());
			}
		});
		return rs.get();
	}

	/**
	 * 根据名称获取节点的子节点
	 */
	private List<TreeNode<Group>> getNodesByName(List<TreeNode<Group>> nodes, String nodename) {
		AtomicReference<List<TreeNode<Group>>> rs = new AtomicReference<List<TreeNode<Group>>>();
		// As in getNodesByPath, the last node with a matching name wins, and null means no match.
		nodes.iterator().forEachRemaining((node) -> {
			if (nodename.equals(node.getNode().getName())) {
				rs.set(node.getChildren());
			}
		});
		return rs.get();
	}
	
	/**
	 * 初始化接口脚本
	 */
	private void initScript(boolean isfull) throws Exception {
	    try (InputStream inputStream = this.getClass().getClassLoader()
	            .getResourceAsStream(SCRIPTRESOURCE)) {
	        // A false result is turned into an exception that propagates out of run, after
	        // try-with-resources has closed the stream.
	        boolean upload = service.upload(inputStream, isfull);
	        if(!upload) {
	            throw new Exception("加载初始脚本异常");
	        }
	    }
	}

}
