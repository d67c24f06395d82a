import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;
import com.torronix.enterprise.gradleplugin.internal.buildcache.UnavailableBuildCacheService;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionLite;
import com.torronix.scan.plugin.internal.*;
import com.torronix.scan.plugin.internal.PluginConfigurator.InitMode;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.*;

import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.GradleInternal;
import org.gradle.caching.*;
import org.gradle.caching.configuration.internal.BuildCacheConfigurationInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginTest {

    /** Handed over by the settings script of the last build. */
    public static Settings settings;
    static final String APPLY = "PluginTest.settings = settings\napply plugin: 'com.torronix.enterprise'\n";
    /** What the JVM prints, wherever Gradle's logging took System.out. */
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                OUTPUT.write(b);
            }
        }, true));
    }

    @TempDir
    Path dir;

    String build(String settingsScript, String buildScript, String... tasks) throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("settings.gradle"), settingsScript + "\ninclude 'sub'");
        Files.writeString(dir.resolve("build.gradle"), buildScript);
        OUTPUT.reset();
        GradleRunner.run(dir.toFile(), tasks);
        return OUTPUT.toString();
    }

    String savedData() throws IOException {
        return Files.readString(dir.resolve(".gradle/build-scan/previous"));
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(PluginTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    void appliesExtensionsAndTasksToEveryProject() throws IOException {
        assertTrue(build(APPLY + "gradle.ext.fromSettings = gradleEnterprise", "allprojects {\n"
            + "assert gradleEnterprise.is(gradle.ext.fromSettings) && buildScan\n"
            + "assert tasks.names.containsAll(['buildScanPublishPrevious', 'provisionGradleEnterpriseAccessKey'])\n}").endsWith("BUILD SUCCESSFUL\n"));
        assertTrue(build("", "", "missing").endsWith("BUILD FAILED\n"));
    }

    @Test
    void findsAndRequiresGradleServices() {
        GradleServices services = GradleServices.forGradle(ProjectBuilder.builder().build().getGradle());
        assertNull(services.find(PluginTest.class));
        assertThrows(IllegalStateException.class, () -> services.require(PluginTest.class));
    }

    @Test
    void savesDaemonHealthAndProjectsUnlessAStateTaskIsRequested() throws IOException {
        build(APPLY, "java.lang.management.ManagementFactory.memoryPoolMXBeans.findAll { it.collectionUsageThresholdSupported }*.collectionUsageThreshold = 1\n"
            + "System.gc()\nsleep(1000)");
        String saved = savedData();
        assertTrue(saved.matches("\\d+ DaemonState_1_0\\[healthy=\\w+, .*\n(\\d+ DaemonUnhealthy_1_0\\[reason=.+% full after garbage collection]\n)+evaluatedProjects 2\n"), saved);
        build(APPLY, "", "buildScanPublishPrevious");
        assertEquals(saved, savedData());
    }

    @Test
    void buildsWithoutStateGetLiteExtensionsAndNoTasks() {
        GradleInternal gradle = (GradleInternal) ProjectBuilder.builder().build().getGradle();
        assertTrue(configure(gradle, null, "6.0-rc-1", InitMode.FIRST_OF_FIRST).contains("Gradle 6.0-rc-1 is not supported"));
        assertFalse(configure(gradle, gradle, "8.10", InitMode.FIRST_OF_FIRST).contains("supported"));
        assertTrue(configure(gradle, null, "8.10", InitMode.SECOND_OF_MULTI).contains("no primary instance"));
    }

    /** Applies the plugin to a project, as a build of that Gradle version and parent would. */
    String configure(GradleInternal gradle, GradleInternal parent, String version, InitMode type) {
        GradleInternal build = proxy(GradleInternal.class, (proxy, method, args) -> method.getName().equals("getParent") ? parent
            : method.getName().equals("getGradleVersion") ? version : method.invoke(gradle, args));
        Project project = ProjectBuilder.builder().build();
        OUTPUT.reset();
        PluginConfigurator.configure(project, type, PluginConfigurator.buildAgentToolVersionOf(build), build, dir.toFile(), new PluginFacade(PluginTest.class), project::allprojects);
        assertTrue(project.getExtensions().getByName("gradleEnterprise" + type.identifierSuffix) instanceof GradleEnterpriseExtensionLite);
        assertTrue(project.getTasks().isEmpty());
        return OUTPUT.toString();
    }

    @Test
    void publishesThePreviousBuildWithAProvisionedKey() throws IOException {
        HttpServer server = EnterpriseServer.start(0);
        String settingsScript = APPLY + "gradleEnterprise.server = 'http://127.0.0.1:" + server.getAddress().getPort() + "'";
        assertTrue(build(settingsScript, "", "buildScanPublishPrevious").contains("No build has saved its data"));
        build(settingsScript, "");
        assertTrue(build(settingsScript, "", "buildScanPublishPrevious").contains("HTTP 401): run provisionGradleEnterpriseAccessKey"));
        build(settingsScript, "", "provisionGradleEnterpriseAccessKey");
        String url = build(settingsScript, "", "buildScanPublishPrevious").split("Build scan: |\n")[1];
        assertEquals(savedData(), new String(new URL(url).openStream().readAllBytes()));
        server.stop(0);
    }

    @Test
    void remoteBuildCacheStoresAndLoadsOnTheServer() throws Exception {
        HttpServer server = EnterpriseServer.start(0);
        build(APPLY + "buildCache { remote(com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache) { server = 'http://127.0.0.1:"
            + server.getAddress().getPort() + "'; push = true } }", "");
        BuildCacheConfigurationInternal buildCache = (BuildCacheConfigurationInternal) settings.getBuildCache();
        GradleEnterpriseBuildCache remote = (GradleEnterpriseBuildCache) buildCache.getRemote();
        assertEquals(2, roundTrip(buildCache.getBuildCacheServiceFactoryType(GradleEnterpriseBuildCache.class).getConstructor().newInstance(), remote));
        assertEquals(0, roundTrip(new UnavailableBuildCacheService(), remote));
        server.stop(0);
    }

    /** Stores two bytes under a key, then returns how many bytes load for it. */
    static int roundTrip(BuildCacheServiceFactory<GradleEnterpriseBuildCache> factory, GradleEnterpriseBuildCache configuration) throws IOException {
        BuildCacheService service = factory.createBuildCacheService(configuration, proxy(BuildCacheServiceFactory.Describer.class, (proxy, method, args) -> proxy));
        BuildCacheKey key = proxy(BuildCacheKey.class, (proxy, method, args) -> "stored");
        service.store(key, proxy(BuildCacheEntryWriter.class, (proxy, method, args) -> {
            if (args != null) {
                ((OutputStream) args[0]).write(new byte[2]);
            }
            return 2L;
        }));
        assertFalse(service.load(proxy(BuildCacheKey.class, (proxy, method, args) -> "missing"), in -> fail()));
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        service.load(key, in -> in.transferTo(loaded));
        return loaded.size();
    }

    @Test
    void secondaryInstanceHasItsOwnNamesAndSharesTheCapture() throws IOException {
        String multi = "apply plugin: 'com.torronix.enterprise.multi'\ngradle.ext.fromSettings = gradleEnterpriseSecondary";
        assertTrue(build(multi, "allprojects {\nassert gradleEnterpriseSecondary.is(gradle.ext.fromSettings) && buildScanSecondary && gradle.gradleEnterpriseStateAccessSecondary\n"
            + "assert tasks.names.containsAll(['buildScanPublishPreviousSecondary', 'provisionGradleEnterpriseAccessKeySecondary'])\n}").endsWith("BUILD SUCCESSFUL\n"));
        String saved = savedData();
        assertTrue(saved.endsWith("evaluatedProjects 2\n"), saved);
        build(multi, "", "buildScanPublishPreviousSecondary");
        assertEquals(saved, savedData());
    }

    @Test
    void testTasksLeftAtOneForkRunInParallel() throws IOException {
        assertTrue(build(APPLY, "allprojects { apply plugin: 'java' }\ntest.maxParallelForks = 3\ngradle.projectsEvaluated {\nassert test.maxParallelForks == 3\n"
            + "assert project(':sub').test.maxParallelForks == Math.max(1, Runtime.runtime.availableProcessors().intdiv(2))\n}").endsWith("BUILD SUCCESSFUL\n"));
    }

}
