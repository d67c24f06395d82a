/*
 * End-to-end tests that write a settings.gradle, a build.gradle and an included sub project into a
 * temporary directory and run them through GradleRunner. They check the captured standard output,
 * the saved previous-build file and the replies of a local server. Standard output is redirected
 * once into a shared buffer that each build resets. The settings script stores its Settings in a
 * static field so tests can inspect extensions and cache configuration after the build.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;
import com.torronix.enterprise.gradleplugin.internal.buildcache.UnavailableBuildCacheService;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionImpl;
import com.torronix.scan.plugin.internal.*;
import com.torronix.scan.plugin.internal.PluginConfigurator.InitMode;

import java.io.*;
import java.lang.reflect.Proxy;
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

    public static Settings settings;
    /**
     * Script prefix that records the settings object and applies the single-instance plugin by its
     * id.
     */
    static final String APPLY = "PluginTest.settings = settings\napply plugin: 'com.torronix.enterprise'\n";
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        // Redirected in the static initializer so every build's println lands in OUTPUT; autoflush
        // keeps the buffer current.
        System.setOut(new PrintStream(OUTPUT, true));
    }

    @TempDir
    Path dir;

    String build(String settingsScript, String buildScript, String... tasks) throws IOException {
        Files.createDirectories(dir.resolve("sub"));
        // Every build includes sub, which with the root makes two projects; that is why the saved
        // data ends in evaluatedProjects 2.
        Files.writeString(dir.resolve("settings.gradle"), settingsScript + "\ninclude 'sub'");
        Files.writeString(dir.resolve("build.gradle"), buildScript);
        OUTPUT.reset();
        GradleRunner.run(dir.toFile(), tasks);
        return OUTPUT.toString();
    }

    String savedData() throws IOException {
        return Files.readString(dir.resolve(".gradle/build-scan/previous"));
    }

    static String server() throws IOException {
        // Quoted as a Groovy string literal so it can be pasted directly into a settings script.
        return "'http://127.0.0.1:" + EnterpriseServer.start(0).getAddress().getPort() + "'";
    }

    static <T> T proxy(Class<T> type, Object answer) {
        // Every method answers with answer, or with the proxy itself when answer is null. A
        // Describer proxy therefore supports chained calls, and a BuildCacheKey proxy returns the
        // same text as its hash, which gives the paths /cache/stored and /cache/missing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer == null ? proxy : answer));
    }

    @Test
    void appliesExtensionsAndTasksToEveryProject() throws IOException {
        // From every project, the extension must be the very object on settings, buildScan must be
        // truthy, and both tasks must exist.
        assertTrue(build(APPLY, "allprojects {\nassert gradleEnterprise.is(PluginTest.settings.gradleEnterprise) && buildScan\n"
            + "assert tasks.names.containsAll(['buildScanPublishPrevious', 'provisionGradleEnterpriseAccessKey'])\n}").endsWith("SUCCESSFUL\n"));
    }

    @Test
    void findsAndRequiresGradleServices() {
        GradleServices services = GradleServices.forGradle(ProjectBuilder.builder().build().getGradle());
        // find returns null for an unknown service, while require throws.
        assertNull(services.find(PluginTest.class));
        assertThrows(IllegalStateException.class, () -> services.require(PluginTest.class));
    }

    @Test
    void savesDaemonHealthAndProjectsUnlessAStateTaskIsRequested() throws IOException {
        // Setting every supported threshold to 1 byte and forcing a collection makes pools report
        // unhealthy; the sleep gives the notifications time to arrive.
        build(APPLY, "java.lang.management.ManagementFactory.memoryPoolMXBeans.findAll { it.collectionUsageThresholdSupported }*.collectionUsageThreshold = 1\nSystem.gc()\nsleep(1000)");
        String saved = savedData();
        // Expected file shape: one DaemonState line, one or more DaemonUnhealthy lines, then the
        // count of two projects.
        assertTrue(saved.matches("\\d+ DaemonState_1_0.*\n(\\d+ DaemonUnhealthy_1_0\\[reason=.+ full after garbage collection]\n)+evaluatedProjects 2\n"), saved);
        // A run of the publish task, which fails here because no server is set, must leave the
        // saved file exactly as it was.
        build(APPLY, "", "buildScanPublishPrevious");
        assertEquals(saved, savedData());
    }

    @Test
    void buildsWithoutStateGetLiteExtensionsAndNoTasks() {
        // Three cases: a version below the minimum; a nested build, meaning one with a parent, on
        // a supported version, which prints nothing; and a secondary with no primary.
        assertTrue(configure(false, "6.0-rc-1", InitMode.FIRST_OF_FIRST).contains("Gradle 6.0-rc-1 is not supported"));
        assertEquals("", configure(true, "8.10", InitMode.FIRST_OF_FIRST));
        assertTrue(configure(false, "8.10", InitMode.SECOND_OF_MULTI).contains("no primary instance"));
    }

    String configure(boolean nested, String version, InitMode type) {
        Project project = ProjectBuilder.builder().build();
        Object gradle = project.getGradle();
        // Proxy over the real Gradle object that fakes only getParent and getGradleVersion; every
        // other call goes to the real object.
        GradleInternal build = (GradleInternal) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GradleInternal.class}, (proxy, method, args) ->
            method.getName().equals("getParent") ? (nested ? gradle : null) : method.getName().equals("getGradleVersion") ? version : method.invoke(gradle, args));
        OUTPUT.reset();
        PluginConfigurator.configure(project, type, PluginConfigurator.buildAgentToolVersionOf(build), build, dir.toFile(), new PluginFacade(getClass()), project::allprojects);
        // In every case the extension named gradleEnterprise plus the mode's suffix must not be
        // the StateAccess-backed class, and no task may be registered.
        assertFalse(project.getExtensions().getByName("gradleEnterprise" + type.identifierSuffix) instanceof GradleEnterpriseExtensionImpl);
        assertTrue(project.getTasks().isEmpty());
        return OUTPUT.toString();
    }

    @Test
    void publishesThePreviousBuildWithAProvisionedKey() throws IOException {
        String settingsScript = APPLY + "gradleEnterprise.server = " + server();
        // Order matters: with no saved data the publish fails; after a plain build, publishing
        // without a key gets 401; after provisioning, publishing succeeds.
        assertTrue(build(settingsScript, "", "buildScanPublishPrevious").contains("No build has saved its data"));
        build(settingsScript, "");
        assertTrue(build(settingsScript, "", "buildScanPublishPrevious").contains("HTTP 401): run provisionGradleEnterpriseAccessKey"));
        build(settingsScript, "", "provisionGradleEnterpriseAccessKey");
        // Splitting on the prefix and on newlines leaves the scan URL as the second piece; its
        // content must equal the saved file.
        String url = build(settingsScript, "", "buildScanPublishPrevious").split("Build scan: |\n")[1];
        assertEquals(savedData(), new String(new URL(url).openStream().readAllBytes()));
    }

    @Test
    void remoteBuildCacheStoresAndLoadsOnTheServer() throws Exception {
        // Configures the remote cache with this plugin's cache type and a live server, so the
        // settings hold a real configuration.
        build(APPLY + "buildCache { remote(com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache) { server = " + server() + " } }", "");
        BuildCacheConfigurationInternal buildCache = (BuildCacheConfigurationInternal) settings.getBuildCache();
        // The factory registered for the type must store and reload both bytes, while the
        // unavailable factory loads nothing.
        assertEquals(2, roundTrip(buildCache.getBuildCacheServiceFactoryType(GradleEnterpriseBuildCache.class).getConstructor().newInstance(), buildCache.getRemote()));
        assertEquals(0, roundTrip(new UnavailableBuildCacheService(), buildCache.getRemote()));
    }

    static int roundTrip(BuildCacheServiceFactory factory, Object configuration) throws IOException {
        // The describer proxy returns itself, so the chained type and config calls work.
        BuildCacheService service = factory.createBuildCacheService((GradleEnterpriseBuildCache) configuration, proxy(BuildCacheServiceFactory.Describer.class, null));
        service.store(proxy(BuildCacheKey.class, "stored"), new BuildCacheEntryWriter() {
            public void writeTo(OutputStream out) throws IOException {
                out.write(new byte[2]);
            }

            public long getSize() {
                return 2;
            }
        });
        // A key that was never stored must miss without calling the reader, which would fail the
        // test.
        assertFalse(service.load(proxy(BuildCacheKey.class, "missing"), in -> fail()));
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        service.load(proxy(BuildCacheKey.class, "stored"), in -> in.transferTo(loaded));
        // Two when the server kept the entry, zero when the load missed and the reader never ran.
        return loaded.size();
    }

    @Test
    void secondaryInstanceHasItsOwnNamesAndSharesTheCapture() throws IOException {
        String multi = "PluginTest.settings = settings\napply plugin: 'com.torronix.enterprise.multi'";
        // Each name carries the Secondary suffix: the extension, the build scan extension, the
        // state access on gradle, and both tasks.
        assertTrue(build(multi, "allprojects {\nassert gradleEnterpriseSecondary.is(PluginTest.settings.gradleEnterpriseSecondary) && buildScanSecondary\n"
            + "assert gradle.gradleEnterpriseStateAccessSecondary && tasks.names.containsAll(['buildScanPublishPreviousSecondary', 'provisionGradleEnterpriseAccessKeySecondary'])\n}").endsWith("SUCCESSFUL\n"));
        String saved = savedData();
        // Both instances share one saved file with the shared count, and a secondary publish run
        // leaves that file unchanged.
        assertTrue(saved.endsWith("evaluatedProjects 2\n"));
        build(multi, "", "buildScanPublishPreviousSecondary");
        assertEquals(saved, savedData());
    }

    @Test
    void testTasksLeftAtOneForkRunInParallel() throws IOException {
        // The root's explicit 3 forks are kept, while sub's default of one is raised to half the
        // processors, with a minimum of one.
        assertTrue(build(APPLY, "allprojects { apply plugin: 'java' }\ntest.maxParallelForks = 3\ngradle.projectsEvaluated {\nassert test.maxParallelForks == 3\n"
            + "assert project(':sub').test.maxParallelForks == Math.max(1, Runtime.runtime.availableProcessors().intdiv(2))\n}").endsWith("SUCCESSFUL\n"));
    }

}
