/*
 * Runs a minimal build in this process through Gradle's internal services. It builds a root
 * project with ProjectBuilder, creates settings and applies settings.gradle, adds the child
 * projects, applies each build.gradle, fires the lifecycle broadcasts, then plans and runs the
 * requested tasks. buildFinished fires whether or not the build failed. It prints each message in
 * the failure's cause chain, then BUILD SUCCESSFUL or BUILD FAILED, returns 0 or 1, and PluginTest
 * reads that printed text.
 */
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.gradle.BuildResult;
import org.gradle.api.Project;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.initialization.ScriptHandlerFactory;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.properties.GradleProperties;
import org.gradle.execution.plan.ExecutionPlanFactory;
import org.gradle.execution.taskgraph.TaskExecutionGraphInternal;
import org.gradle.groovy.scripts.TextResourceScriptSource;
import org.gradle.initialization.SettingsFactory;
import org.gradle.internal.execution.BuildOutputCleanupRegistry;
import org.gradle.internal.instantiation.InstantiatorFactory;
import org.gradle.internal.operations.*;
import org.gradle.internal.resource.StringTextResource;
import org.gradle.internal.work.WorkerLeaseService;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for `gradle -p <projectDir> <task>...`, in this JVM with Gradle 8.10's classes, and does no more.
 */
public final class GradleRunner {

    public static void main(String[] args) {
        // The first argument is the project directory and the rest are task names; the exit status
        // is run's result.
        System.exit(run(new File(args[0]).getAbsoluteFile(), Arrays.copyOfRange(args, 1, args.length)));
    }

    public static int run(File dir, String... tasks) {
        // The user home comes from the gradle.user.home property, defaulting to .gradle under the
        // user's home; access key files are written there.
        Project root = ProjectBuilder.builder().withName(dir.getName()).withProjectDir(dir)
            .withGradleUserHomeDir(new File(System.getProperty("gradle.user.home", System.getProperty("user.home") + "/.gradle"))).build();
        GradleInternal gradle = (GradleInternal) root.getGradle();
        var services = gradle.getServices();
        Throwable failure = null;
        try {
            // Settings are created from an empty inline script, and settings.gradle is then
            // applied explicitly; that file is where the plugin gets applied.
            var settings = new SettingsFactory(services.get(InstantiatorFactory.class).decorateLenient(services), services, services.get(ScriptHandlerFactory.class))
                .createSettings(gradle, dir, new TextResourceScriptSource(new StringTextResource("settings", "")), services.get(GradleProperties.class), gradle.getStartParameter(), gradle.getClassLoaderScope())
                .getSettings();
            settings.apply(Map.of("from", new File(dir, "settings.gradle")));
            // Each included child becomes a project under the root, so root.getAllprojects covers
            // it; PluginTest always includes one child, sub.
            settings.getRootProject().getChildren().forEach(child ->
                ProjectBuilder.builder().withName(child.getName()).withProjectDir(child.getProjectDir()).withParent(root).build());
            // Fired once all projects exist and before any build script is applied.
            gradle.getBuildListenerBroadcaster().projectsLoaded(gradle);
            for (Project project : root.getAllprojects()) {
                File buildFile = new File(project.getProjectDir(), "build.gradle");
                if (buildFile.isFile()) {
                    project.apply(Map.of("from", buildFile));
                }
                var internal = (ProjectInternal) project;
                // afterEvaluate is broadcast by hand for each project, with or without a build
                // file, so after-evaluate actions run once per project.
                internal.getProjectEvaluationBroadcaster().afterEvaluate(project, internal.getState());
            }
            // Fired once, after every project has been evaluated.
            gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);
            var plan = services.get(ExecutionPlanFactory.class).createPlan();
            for (String task : tasks) {
                // Tasks are looked up on the root project only; an unknown name makes getByName
                // throw, which is reported as a build failure.
                plan.addEntryTask(root.getTasks().getByName(task));
            }
            // The plan is resolved and finalized, then loaded into the task graph before anything
            // runs.
            plan.determineExecutionPlan();
            var finalized = plan.finalizePlan();
            var graph = (TaskExecutionGraphInternal) gradle.getTaskGraph();
            graph.populate(finalized);
            services.get(BuildOutputCleanupRegistry.class).resolveOutputs();
            services.get(BuildOperationRunner.class).run(new RunnableBuildOperation() {
                public void run(BuildOperationContext context) {
                    // Execution runs inside a build operation holding an isolated worker lease;
                    // rethrow turns collected task failures into an exception caught below.
                    services.get(WorkerLeaseService.class).runAsIsolatedTask(() -> graph.execute(finalized).rethrow());
                }

                public BuildOperationDescriptor.Builder description() {
                    return BuildOperationDescriptor.displayName("Run tasks");
                }
            });
        } catch (Throwable e) {
            // Catching everything lets buildFinished still run, so the capture file is saved even
            // when a task fails, unless a state task was requested.
            failure = e;
        }
        gradle.getBuildListenerBroadcaster().buildFinished(new BuildResult(gradle, failure));
        // Each message in the cause chain is printed so tests can match inner messages such as the
        // HTTP status text.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            System.out.println(cause.getMessage());
        }
        System.out.println(failure == null ? "BUILD SUCCESSFUL" : "BUILD FAILED");
        return failure == null ? 0 : 1;
    }

}
