/*
 * Runs DynamicCodeExecutor end to end against the artifact demo:demo-lib:1.0. Before any test,
 * SOURCES are compiled with the system Java compiler and packed into a jar in Maven layout under
 * target/test-repo. The cached copy in .dynamic-deps-cache is cleared so the first load fetches it
 * again. The tests cover loading, overload choice, compiling, generating classes from expression
 * strings or interceptor objects, the generation cache, a truncated download from a local
 * HttpServer, and use from a script. Tests needing the demo classes call loadDependency
 * themselves, so none depends on test order.
 */
package site.evviren.dframe.plugin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import site.evviren.dframe.DframeTestSupport;

/** The plugin jobs through the beans as CodeDependConfig joins them, against a local file: repository. */
class DynamicCodeExecutorTest extends DframeTestSupport {

    /**
     * Each entry is a simple class name and its source in package demo. Greeter's overloads on
     * String versus Object, on int and on Collection drive the overload tests. Base's size returns
     * 7, and Pair has both a (String, long, boolean) and an (int, float) constructor.
     */
    static final String[][] SOURCES = {
            {"Greeter", "package demo; public class Greeter { public String made;"
                    + " public Greeter() {} public Greeter(String s) { made = \"string\"; } public Greeter(Object o) { made = \"object\"; }"
                    + " public String greet(String n) { return \"hello \" + n; }"
                    + " public int size(java.util.Collection<?> items) { return items.size(); }"
                    + " public String pick(Object o) { return \"object\"; } public String pick(String s) { return \"string\"; }"
                    + " public int twice(int x) { return 2 * x; }"
                    + " public static String shout(String s) { return s.toUpperCase(); }"
                    + " public static class Inner { public String where() { return \"inner\"; } } }"},
            {"Shape", "package demo; public interface Shape { Object describe(); }"},
            {"Base", "package demo; public abstract class Base { public abstract Object label(); public String fixed() { return \"fixed\"; } public long size() { return 7; } }"},
            {"Pair", "package demo; public class Pair { public final String text; public final long count; public final boolean flag;"
                    + " public Pair(String text, long count, boolean flag) { this.text = text; this.count = count; this.flag = flag; }"
                    + " public Pair(int count, float scale) { this(\"scaled\", (long) (count * scale), false); } }"}};

    @Autowired
    DynamicCodeExecutor executor;

    @Autowired
    DynamicJavaCompiler compiler;

    @Autowired
    CodeBasedDependencyManager dependencyManager;

    /** Builds demo:demo-lib:1.0 into the repository that plugins.codedepend.mavenurls names. */
    @BeforeAll
    static void localRepository() throws Exception {
        Path sources = Files.createDirectories(Paths.get("target/test-data/demo-src/demo"));
        Path classes = Files.createDirectories(Paths.get("target/test-data/demo-classes"));
        for (String[] source : SOURCES) {
            // javac requires a public class to sit in a file named after it, so the first element
            // becomes the file name.
            Files.writeString(sources.resolve(source[0] + ".java"), source[1]);
        }
        try (Stream<Path> files = Files.list(sources)) {
            // The arguments are "-d" and the class directory followed by every source file, so the
            // output follows the package path demo/.
            String[] args = Stream.concat(Stream.of("-d", classes.toString()), files.map(Path::toString)).toArray(String[]::new);
            // run returns 0 on success; the null streams fall back to the standard console
            // streams.
            assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, args)).isZero();
        }
        // The path group/artifact/version/artifact-version.jar is the Maven repository layout that
        // the dependency manager resolves against.
        Path jar = Files.createDirectories(Paths.get("target/test-repo/demo/demo-lib/1.0")).resolve("demo-lib-1.0.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to the class directory, with backslashes turned into
                // slashes because jar entry names use forward slashes.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        // Removes the cached jar so the first loadDependency must copy it from the repository,
        // which the next test checks.
        deleteTree(Paths.get(".dynamic-deps-cache/demo-demo-lib-1.0.jar"));
    }

    @Test
    void loadsArtifactAndCreatesAndCallsItsClasses() throws Exception {
        executor.loadDependency("demo", "demo-lib", "1.0");
        // The cache file is named group-artifact-version.jar, here demo-demo-lib-1.0.jar.
        assertThat(Paths.get(".dynamic-deps-cache/demo-demo-lib-1.0.jar")).exists();

        Object greeter = executor.newInstance("demo.Greeter", List.of());
        assertThat(executor.invoke(greeter, "greet", List.of("x"))).isEqualTo("hello x");
        assertThat(executor.invokeSafely(greeter, "greet", List.of("y"))).isEqualTo("hello y");
        assertThat(executor.invokeStatic("demo.Greeter", "shout", List.of("a"))).isEqualTo("A");
        // Outer.Inner falls back to the binary name Outer$Inner
        assertThat(executor.invoke(executor.newInstance("demo.Greeter.Inner", List.of()), "where", List.of())).isEqualTo("inner");
    }

    @Test
    void overloadsMatchExactFirstThenCompatibleAndPrimitivesOnlyByTheirWrapper() throws Exception {
        executor.loadDependency("demo", "demo-lib", "1.0");
        Object greeter = executor.newInstance("demo.Greeter", List.of());
        // "s" matches pick(String) exactly. The Integer 1 in the next call matches no exact
        // overload, so the compatible pick(Object) is chosen.
        assertThat(executor.invoke(greeter, "pick", List.of("s"))).isEqualTo("string");
        assertThat(executor.invoke(greeter, "pick", List.of(1))).isEqualTo("object");
        // An Integer argument is accepted for the int parameter, giving 2 * 3 = 6.
        assertThat(executor.invoke(greeter, "twice", List.of(3))).isEqualTo(6);
        // Constructors follow the same rule: "s" picks Greeter(String) and sets made to "string",
        // while 1 falls back to Greeter(Object).
        assertThat(ReflectionTestUtils.getField(executor.newInstance("demo.Greeter", List.of("s")), "made")).isEqualTo("string");
        assertThat(ReflectionTestUtils.getField(executor.newInstance("demo.Greeter", List.of(1)), "made")).isEqualTo("object");
        // across class loaders: a wrapper for its primitive, an interface the argument only inherits
        assertThat(executor.invokeSafely(greeter, "twice", List.of(4))).isEqualTo(8);
        assertThat(executor.invokeSafely(greeter, "size", List.of(new ArrayList<>(List.of(1, 2))))).isEqualTo(2);
        // A Long is not the int wrapper, so twice(int) is not matched.
        assertThatThrownBy(() -> executor.invoke(greeter, "twice", List.of(3L))).isInstanceOf(NoSuchMethodException.class);
        assertThatThrownBy(() -> executor.invoke(greeter, "nope", List.of())).isInstanceOf(NoSuchMethodException.class)
                .hasMessageContaining("nope");
    }

    @Test
    void missingArtifactNamesTheDependencyAndLeavesTheOthersLoadable() throws Exception {
        // The failure carries exactly one sub-exception, and its message names the coordinate
        // demo:missing:9.
        assertThatThrownBy(() -> executor.loadDependency("demo", "missing", "9"))
                .isInstanceOfSatisfying(CodeBasedDependencyManager.DependencyResolutionException.class,
                        e -> assertThat(e.getSubExceptions()).singleElement().extracting(Throwable::getMessage).asString().contains("demo:missing:9"));
        // Loading still succeeds after the failure, because loadDependency removed the missing
        // coordinate before rethrowing.
        executor.loadDependency("demo", "demo-lib", "1.0");
        assertThat(executor.invokeStatic("demo.Greeter", "shout", List.of("b"))).isEqualTo("B");
    }

    @Test
    void compilesSourceAndReportsSyntaxErrorsWithLineAndColumn() throws Exception {
        // A class with no package compiles under its simple name and is constructed through the
        // Class overload.
        Class<?> hello = executor.compile("Hello", "public class Hello { public String hi(String n) { return \"hi \" + n; } }");
        assertThat(executor.invoke(executor.newInstance(hello, List.of()), "hi", List.of("n"))).isEqualTo("hi n");
        Class<?> outer = executor.compile("Outer", "public class Outer { public String run() {"
                + " return new Impl().name() + new Object() { public String toString() { return \"!\"; } }; }"
                + " static class Impl extends Base {} static class Base { String name() { return \"nested\"; } } }");
        // "nested!" shows the nested Impl and Base and the anonymous class, which javac names
        // Outer$1, are all loadable along with Outer.
        assertThat(executor.invoke(executor.newInstance(outer, List.of()), "run", List.of())).isEqualTo("nested!");
        assertThatThrownBy(() -> executor.compile("Broken", "public class Broken {\n  int x = ;\n}"))
                .isInstanceOf(DynamicJavaCompiler.CompilationException.class).hasMessageContaining("行 2, 列 11");
    }

    @Test
    void generatesImplementationsFromConstructorExpressionsAndCachesThem() throws Exception {
        executor.loadDependency("demo", "demo-lib", "1.0");
        // The comma inside the quoted "x, y" does not split arguments, the trailing semicolon is
        // accepted, and the literal 3 reaches the long parameter as 3L.
        Class<?> shape = executor.generateInterfaceImplementation("demo.GenShape", "demo.Shape",
                Map.of("describe", "new demo.Pair(\"x, y\", 3, true);"));
        Object pair = executor.invoke(executor.newInstance(shape, List.of()), "describe", List.of());
        assertThat(ReflectionTestUtils.getField(pair, "text")).isEqualTo("x, y");
        assertThat(ReflectionTestUtils.getField(pair, "count")).isEqualTo(3L);
        assertThat(ReflectionTestUtils.getField(pair, "flag")).isEqualTo(true);

        // A HashMap is used because Map.of rejects null values. A single-quoted 'label' is read as
        // a string literal.
        Map<String, String> baseMethods = new HashMap<>(Map.of("label", "new java.lang.StringBuilder('label')"));
        baseMethods.put("size", null);
        Object base = executor.newInstance(executor.generateSubclass("demo.GenBase", "demo.Base", baseMethods), List.of());
        assertThat(executor.invoke(base, "label", List.of()).toString()).isEqualTo("label");
        assertThat(executor.invoke(base, "fixed", List.of())).isEqualTo("fixed");
        // A null expression makes the generated size return 0L instead of Base's 7, while fixed,
        // left out of the map, keeps Base's behaviour.
        assertThat(executor.invoke(base, "size", List.of())).isEqualTo(0L);

        // int and float literals; a superclass whose constructors all take arguments
        Object scaled = executor.invoke(executor.newInstance(executor.generateClass("demo.ScaledShape", "demo.Shape",
                Map.of("describe", "new demo.Pair(2, 1.5f)")), List.of()), "describe", List.of());
        // Pair(2, 1.5f) computes (long) (2 * 1.5f) = 3.
        assertThat(ReflectionTestUtils.getField(scaled, "count")).isEqualTo(3L);
        Object pairSubclass = executor.newInstance(executor.generateSubclass("demo.GenPair", "demo.Pair",
                Map.of("toString", "new java.lang.String('generated')")), List.of("t", 1L, true));
        assertThat(pairSubclass.toString()).isEqualTo("generated");

        // demo.Base is an abstract class, so the interface-only path refuses it.
        assertThatThrownBy(() -> executor.generateInterfaceImplementation("demo.Wrong", "demo.Base", Map.of()))
                .isInstanceOf(DynamicJavaCompiler.GenerationException.class);
        // The same class name and target return the cached Class even though the expression
        // differs.
        assertThat(executor.generateClass("demo.GenShape", "demo.Shape", Map.of("describe", "new demo.Pair('a', 1, false)")))
                .isSameAs(shape);
        // Clearing the cache for the target forces the next call to generate a new class.
        compiler.clearCacheForTarget("demo.Shape");
        assertThat(executor.generateClass("demo.GenShape", "demo.Shape", Map.of("describe", "new demo.Pair('a', 1, false)")))
                .isNotSameAs(shape);
    }

    @Test
    void generatesImplementationsFromInterceptorObjects() throws Exception {
        executor.loadDependency("demo", "demo-lib", "1.0");
        Class<?> shape = executor.generateInterfaceWithInterceptors("demo.InterceptedShape", "demo.Shape",
                Map.of("describe", new DynamicJavaCompiler.DynamicMethodInterceptor("stored text")));
        // Each interceptor is built around a stored value, and calling the generated method
        // returns that value.
        assertThat(executor.invoke(executor.newInstance(shape, List.of()), "describe", List.of())).isEqualTo("stored text");
        Class<?> base = executor.generateSubclassWithInterceptors("demo.InterceptedBase", "demo.Base",
                Map.of("label", new DynamicJavaCompiler.DynamicMethodInterceptor("label text")));
        assertThat(executor.invoke(executor.newInstance(base, List.of()), "label", List.of())).isEqualTo("label text");

        // methods left out are still generated, and refuse to run
        Object partial = executor.newInstance(executor.generateInterfaceWithInterceptors("demo.PartialIterator", "java.util.Iterator",
                Map.of("next", new DynamicJavaCompiler.DynamicMethodInterceptor("next text"))), List.of());
        assertThat(executor.invoke(partial, "next", List.of())).isEqualTo("next text");
        // hasNext was not in the map, so its generated body throws UnsupportedOperationException
        // naming the method, found as the root cause.
        assertThatThrownBy(() -> executor.invoke(partial, "hasNext", List.of()))
                .hasRootCauseInstanceOf(UnsupportedOperationException.class).hasRootCauseMessage("方法 hasNext 未实现");
    }

    @Test
    void downloadCutShortLeavesNoJarInTheCache() throws Exception {
        // Clears any jar left by an earlier run, so the absence check below reflects only this
        // attempt.
        deleteTree(Paths.get(".dynamic-deps-cache/demo-cut-1.0.jar"));
        HttpServer repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        repository.createContext("/", exchange -> {
            // The declared length is 1000 bytes, but only 10 are written before closing, so the
            // client sees a truncated body.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        repository.start();
        try {
            // This overload names its own repository URL, the server's random port, instead of the
            // configured one.
            dependencyManager.addDependency("demo", "cut", "1.0", "http://127.0.0.1:" + repository.getAddress().getPort() + "/");
            assertThatThrownBy(dependencyManager::loadDependencies).isInstanceOf(CodeBasedDependencyManager.DependencyResolutionException.class);
            assertThat(Paths.get(".dynamic-deps-cache/demo-cut-1.0.jar")).doesNotExist();
        } finally {
            // Removing the coordinate in finally keeps later loads in the shared context from
            // trying the unreachable server.
            dependencyManager.removeDependency("demo", "cut", "1.0");
            repository.stop(0);
        }
    }

    @Test
    void scriptsReachThePluginAsTheDynamiccodeModule() {
        // Scripts import the module by its @MagicModule name, compile a class, construct it with
        // an empty list, and call its method directly.
        assertThat(script("import dynamiccode;\n"
                + "var hello = dynamiccode.compile('ScriptHello', 'public class ScriptHello { public String hi(String n) { return \"hi \" + n; } }')\n"
                + "return dynamiccode.newInstance(hello, []).hi('script')", Map.of())).isEqualTo("hi script");
    }
}
