/*
 * Downloads JAR artifacts laid out in the Maven repository format and exposes them through one
 * URLClassLoader. Callers register coordinates with addDependency or addDependencies and then call
 * loadDependencies. That call resolves each dependency from the local cache directory or from the
 * repositories in order, and only after it succeeds can loadClass or getClassLoader be used. One
 * instance is shared through getInstance, so the registered dependencies, the repository list and
 * the current class loader are state that every caller sees. Downloads go to a .part file and are
 * moved into the cache only when complete.
 */
package site.evviren.dframe.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeBasedDependencyManager {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private final Path cacheDir;
    private final List<String> repositories;
    /**
     * Keyed by groupId:artifactId:version, so registering the same coordinates twice keeps only
     * the later entry and its repository.
     */
    private final Map<String, Dependency> dependencies;
    /**
     * Null until loadDependencies first succeeds. Each successful call replaces it with a new
     * loader over the JARs registered at that time.
     */
    private URLClassLoader classLoader;
    private static final Logger log = LoggerFactory.getLogger(CodeBasedDependencyManager.class);
    /**
     * Set once by getInstance; later calls return it whatever URLs they pass.
     */
    private static CodeBasedDependencyManager instance;

    // 私有构造函数
    private CodeBasedDependencyManager(String[] mavenurls) {
        this.cacheDir = Paths.get(".dynamic-deps-cache");
        this.repositories = new ArrayList<>();
        this.dependencies = new ConcurrentHashMap<>();

        // Configured URLs are kept as given; buildDependencyUrl adds a missing trailing slash
        // later.
        if (mavenurls != null && mavenurls.length > 0) {
            this.repositories.addAll(Arrays.asList(mavenurls));
        } else {
            this.repositories.add("https://repo1.maven.org/maven2/");
            this.repositories.add("https://jcenter.bintray.com/");
        }

        // Construction fails with RuntimeException when the cache directory cannot be created.
        ensureCacheDirectory();
    }

    // 静态内部类
    private static class Dependency {
        private final String groupId;
        private final String artifactId;
        private final String version;
        private final String repository;

        public Dependency(String groupId, String artifactId, String version, String repository) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.repository = repository;
        }

        /**
         * For example, g, a and v give g:a:v.
         */
        public static String createKey(String groupId, String artifactId, String version) {
            return groupId + ":" + artifactId + ":" + version;
        }

        public String getKey() {
            return createKey(groupId, artifactId, version);
        }

        public String getGroupId() {
            return groupId;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public String getVersion() {
            return version;
        }

        public String getRepository() {
            return repository;
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    /**
     * Input for addDependencies; the three-argument form leaves repository null, so only the
     * shared list is tried.
     */
    public static class DependencyInfo {
        public final String groupId;
        public final String artifactId;
        public final String version;
        public final String repository;

        public DependencyInfo(String groupId, String artifactId, String version) {
            this(groupId, artifactId, version, null);
        }

        public DependencyInfo(String groupId, String artifactId, String version, String repository) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.repository = repository;
        }
    }

    /**
     * Gathers the failures of individual dependencies so loadDependencies can report them
     * together; the list is copied on construction and read-only to callers.
     */
    public static class DependencyResolutionException extends Exception {
        private final List<DependencyResolutionException> subExceptions;

        public DependencyResolutionException(String message) {
            super(message);
            this.subExceptions = Collections.emptyList();
        }

        public DependencyResolutionException(String message, Throwable cause) {
            super(message, cause);
            this.subExceptions = Collections.emptyList();
        }

        public DependencyResolutionException(String message, List<DependencyResolutionException> subExceptions) {
            super(message);
            this.subExceptions = subExceptions != null ? new ArrayList<>(subExceptions) : Collections.emptyList();
        }

        public List<DependencyResolutionException> getSubExceptions() {
            return Collections.unmodifiableList(subExceptions);
        }

        /**
         * Logs this message and, for each sub-exception, its message and its cause's message; a
         * cause set directly on this exception is not logged.
         */
        public void printAllExceptions() {
            log.error(getMessage());
            for (DependencyResolutionException subEx : subExceptions) {
                log.error("  - " + subEx.getMessage());
                if (subEx.getCause() != null) {
                    log.error("    原因: " + subEx.getCause().getMessage());
                }
            }
        }
    }

    // 单例获取方法
    public static synchronized CodeBasedDependencyManager getInstance(String[] mavenurls) {
        if (instance == null) {
            instance = new CodeBasedDependencyManager(mavenurls);
        }
        return instance;
    }

    /**
     * Appended after the existing entries, so it is tried after them; a missing trailing slash is
     * added.
     */
    public void addRepository(String repositoryUrl) {
        if (!repositoryUrl.endsWith("/")) {
            repositoryUrl += "/";
        }
        repositories.add(repositoryUrl);
    }

    public void addDependency(String groupId, String artifactId, String version) {
        addDependency(groupId, artifactId, version, null);
    }

    /**
     * Registration only; nothing is downloaded until loadDependencies runs.
     */
    public void addDependency(String groupId, String artifactId, String version, String repository) {
        Dependency dep = new Dependency(groupId, artifactId, version, repository);
        dependencies.put(dep.getKey(), dep);
    }

    public void addDependencies(List<DependencyInfo> dependencyList) {
        for (DependencyInfo info : dependencyList) {
            addDependency(info.groupId, info.artifactId, info.version, info.repository);
        }
    }

    /**
     * Affects only the next loadDependencies; the current loader and any cached JAR are left as
     * they are.
     */
    public void removeDependency(String groupId, String artifactId, String version) {
        String key = Dependency.createKey(groupId, artifactId, version);
        dependencies.remove(key);
    }

    public void clearDependencies() {
        dependencies.clear();
    }

    /**
     * Every dependency is tried even after a failure so all errors are gathered. If any fails, it
     * throws before building a loader, and the previous classLoader stays in place.
     */
    public void loadDependencies() throws DependencyResolutionException {
        List<URL> jarUrls = new ArrayList<>();
        List<DependencyResolutionException> errors = new ArrayList<>();

        // ConcurrentHashMap iteration is weakly consistent, so dependencies added during this loop
        // may or may not be included.
        for (Dependency dep : dependencies.values()) {
            try {
                URL jarUrl = resolveDependency(dep);
                jarUrls.add(jarUrl);
                log.info("已解析依赖: " + dep);
            } catch (DependencyResolutionException e) {
                errors.add(e);
                log.error("解析依赖失败: " + dep + ", 错误: " + e.getMessage());
            }
        }

        if (!errors.isEmpty()) {
            throw new DependencyResolutionException("部分依赖解析失败", errors);
        }

        // The parent is this class's loader. URLClassLoader asks its parent first, so classes
        // already visible to the application win over same-named ones in the JARs.
        classLoader = new URLClassLoader(jarUrls.toArray(new URL[0]), this.getClass().getClassLoader());
    }

    private URL resolveDependency(Dependency dep) throws DependencyResolutionException {
        Path cachedJar = getCachedJarPath(dep);
        // An existing file under the cache name is used without contacting any repository. Only
        // complete downloads are moved into place, so a half-written file never sits under this
        // name.
        if (Files.exists(cachedJar)) {
            try {
                log.info("使用缓存中的依赖: " + dep);
                return cachedJar.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new DependencyResolutionException("无效的缓存JAR路径: " + cachedJar, e);
            }
        }

        // The dependency's own repository, if any, is tried first, then the shared list in
        // insertion order; the first successful download returns.
        List<String> repoList = new ArrayList<>();
        if (dep.getRepository() != null) {
            repoList.add(dep.getRepository());
        }
        repoList.addAll(repositories);

        DependencyResolutionException lastException = null;
        for (String repoUrl : repoList) {
            try {
                URL jarUrl = buildDependencyUrl(repoUrl, dep);
                return downloadFromUrl(jarUrl, cachedJar);
            } catch (DependencyResolutionException e) {
                lastException = e;
                log.error("从仓库 " + repoUrl + " 下载失败: " + e.getMessage());
            }
        }

        // Only the last repository's failure is kept as the cause, and earlier ones are only
        // logged; with no repositories at all, the cause is null.
        throw new DependencyResolutionException("无法从任何仓库下载依赖: " + dep, lastException);
    }

    private URL downloadFromUrl(URL sourceUrl, Path targetPath) throws DependencyResolutionException {
        log.info("正在下载: " + sourceUrl);
        try {
            Files.createDirectories(targetPath.getParent());
            // 先写入临时文件，完整下载后才放到缓存路径，否则中断留下的残缺 JAR 会被当作有效依赖
            Path partPath = targetPath.resolveSibling(targetPath.getFileName() + ".part");
            URLConnection connection = sourceUrl.openConnection();
            try (InputStream in = connection.getInputStream()) {
                long size = Files.copy(in, partPath, StandardCopyOption.REPLACE_EXISTING);
                // getContentLengthLong gives -1 when the length is unknown, and then the size
                // check is skipped.
                long expectedSize = connection.getContentLengthLong();
                if (expectedSize >= 0 && size != expectedSize) {
                    throw new IOException("下载不完整: " + size + "/" + expectedSize + " 字节");
                }
            }
            // On any IOException the .part file stays on disk, and the next attempt overwrites it
            // because the copy uses REPLACE_EXISTING.
            Files.move(partPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            return targetPath.toUri().toURL();
        } catch (IOException e) {
            throw new DependencyResolutionException("下载依赖失败: " + sourceUrl, e);
        }
    }

    private URL buildDependencyUrl(String repoUrl, Dependency dep) throws DependencyResolutionException {
        try {
            if (!repoUrl.endsWith("/")) {
                repoUrl += "/";
            }

            // Standard repository layout: groupId a.b, artifactId c and version v give
            // a/b/c/v/c-v.jar under the repository base.
            String path = String.format("%s/%s/%s/%s-%s.jar",
                    dep.getGroupId().replace('.', '/'),
                    dep.getArtifactId(),
                    dep.getVersion(),
                    dep.getArtifactId(),
                    dep.getVersion());

            return new URL(repoUrl + path);
        } catch (MalformedURLException e) {
            throw new DependencyResolutionException("构建依赖URL失败: " + dep, e);
        }
    }

    private Path getCachedJarPath(Dependency dep) {
        // A flat name that keeps the dotted groupId; for example a.b, c and v give a.b-c-v.jar in
        // the cache directory.
        String fileName = String.format("%s-%s-%s.jar",
                dep.getGroupId(),
                dep.getArtifactId(),
                dep.getVersion());
        return cacheDir.resolve(fileName);
    }

    private void ensureCacheDirectory() {
        if (!Files.exists(cacheDir)) {
            try {
                Files.createDirectories(cacheDir);
                log.info("创建缓存目录: " + cacheDir);
            } catch (IOException e) {
                throw new RuntimeException("无法创建缓存目录: " + cacheDir, e);
            }
        }
    }

    /**
     * 加载指定类名的类
     *
     * @param className 类名
     * @return 加载的类对象
     * @throws ClassNotFoundException 类未找到异常
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        if (classLoader == null) {
            throw new IllegalStateException("请先调用 loadDependencies() 方法");
        }
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            // 如果直接加载失败，尝试处理内部类情况
            int lastDotIndex = className.lastIndexOf('.');
            if (lastDotIndex != -1) {
                // Retries with the last dot turned into $, so a.b.Outer.Inner becomes
                // a.b.Outer$Inner. Only one nesting level is tried, and the original exception is
                // rethrown if that also fails.
                String innerClassName = className.substring(0, lastDotIndex) + "$" + className.substring(lastDotIndex + 1);
                try {
                    return classLoader.loadClass(innerClassName);
                } catch (ClassNotFoundException e2) {
                    // 如果内部类也加载失败，抛出原始异常
                    throw e;
                }
            }
            throw e;
        }
    }

    /**
     * 获取类加载器
     *
     * @return URLClassLoader实例
     */
    public ClassLoader getClassLoader() {
        // Null before the first successful loadDependencies, and a later successful load replaces
        // the returned loader.
        return this.classLoader;
    }

    /**
     * 获取缓存目录路径
     *
     * @return 缓存目录路径
     */
    public Path getCacheDir() {
        return cacheDir;
    }

    /**
     * 清空缓存目录
     *
     * @throws IOException 删除文件时可能发生IO异常
     */
    public void clearCache() throws IOException {
        if (Files.exists(cacheDir)) {
            try (Stream<Path> paths = Files.walk(cacheDir)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when its turn comes and the cache directory itself goes last. downloadFromUrl
                // recreates it with createDirectories.
                paths.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                // Failures are logged per path and the walk continues, so the
                                // method can return with files still present.
                                log.error("无法删除文件: " + path + ", 错误: " + e.getMessage());
                            }
                        });
            }
            log.info("已清空缓存目录: " + cacheDir);
        }
    }

}
