/*
 * Applies the plugin to a settings or other extension-aware target in two phases. createInitResult
 * bootstraps state only for a top-level build, picking the multi or single bootstrap from the
 * InitMode, and records exactly one of three things: a state accessor, an unsupported message or a
 * non-top-level flag. applyPlugin then chooses a full or lite extension from that result and
 * exposes it on the Gradle object, the settings and every project. It also registers the build
 * cache service and fills a Callbacks holder, whose lists registerCallbacks fans out from Gradle's
 * project, projects-evaluated and task-graph hooks.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;
import com.torronix.enterprise.gradleplugin.internal.buildcache.ConnectedBuildCacheService;
import com.torronix.enterprise.gradleplugin.internal.buildcache.UnavailableBuildCacheService;
import com.torronix.enterprise.gradleplugin.internal.extension.BuildScanExtensionImpl;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionImpl;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionLite;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionWithHiddenFeatures;
import com.torronix.enterprise.gradleplugin.internal.extension.LiteBuildScanExtension;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.task.TestAccelerationWiring;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.buildagent.BuildAgentType;
import com.torronix.enterprise.version.buildagent.ToolVersion;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.bootstrap.BuildInitOutcome;
import com.torronix.scan.plugin.internal.bootstrap.SingleBuildBootstrap;
import com.torronix.scan.plugin.internal.multibuild.MultiBuildBootstrap;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.environment.BuildEnvironment;
import com.torronix.scan.plugin.internal.publish.BuildScanPublishPreviousTask;
import com.torronix.scan.plugin.internal.publish.ProvisionAccessKeyTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.execution.TaskExecutionGraphListener;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.logging.Logging;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginAware;
import org.gradle.api.specs.Specs;

public final class PluginConfigurator {

    /**
     * The suffix is appended to every extension and task name this class registers, so a secondary
     * instance gets names such as gradleEnterpriseSecondary next to the unsuffixed names of the
     * first instance. multi selects the multi-build bootstrap and is also passed to
     * BuildEnvironment.
     */
    public enum InitMode {
        FIRST_OF_FIRST("", false, true),
        FIRST_OF_MULTI("", true, true),
        SECOND_OF_MULTI("Secondary", true, false);

        public final String identifierSuffix;
        public final boolean multi;
        public final boolean primary;

        InitMode(String identifierSuffix, boolean multi, boolean primary) {
            this.identifierSuffix = identifierSuffix;
            this.multi = multi;
            this.primary = primary;
        }
    }

    /**
     * Outcome of createInitResult, which sets exactly one of: a non-null stateAccess for a
     * supported top-level build, a non-null unsupportedMessage when the bootstrap rejected the
     * build, or nonTopLevelBuild for a build that has a parent. Later steps branch on whether
     * stateAccess is null.
     */
    public static final class InitResult {
        public final InitMode type;
        @Nullable
        final StateAccess stateAccess;
        @Nullable
        final String unsupportedMessage;
        final boolean nonTopLevelBuild;

        InitResult(
            InitMode type,
            @Nullable StateAccess stateAccess,
            @Nullable String unsupportedMessage,
            boolean nonTopLevelBuild
        ) {
            this.type = type;
            this.stateAccess = stateAccess;
            this.unsupportedMessage = unsupportedMessage;
            this.nonTopLevelBuild = nonTopLevelBuild;
        }
    }

    /**
     * Actions gathered during applyPlugin and dispatched by registerCallbacks. Each list is read
     * in insertion order every time its Gradle hook fires, so an action added earlier runs earlier
     * for every project or graph.
     */
    public static final class Callbacks {
        public final List<Action<? super Project>> projectActions = new ArrayList<Action<? super Project>>();
        public final List<Action<? super Project>> afterEvaluateActions = new ArrayList<Action<? super Project>>();
        final List<Action<? super Gradle>> gradleActions = new ArrayList<Action<? super Gradle>>();
        final List<TaskExecutionGraphListener> graphListeners = new ArrayList<TaskExecutionGraphListener>();
    }

    public static <T extends ExtensionAware & PluginAware> void configure(
        T applicationTarget,
        InitMode type,
        BuildAgentToolVersion buildAgentToolVersion,
        Gradle gradle,
        File rootDir,
        PluginFacade pluginFacade,
        ProjectConfigApplicator projectConfigApplicator
    ) {
        PluginInit.initialize();

        GradleServices gradleServices = GradleServices.forGradle(gradle);

        InitResult initResult = createInitResult(buildAgentToolVersion, gradle, rootDir, pluginFacade, applicationTarget.getExtensions(), type, gradleServices);

        applyPlugin(applicationTarget, type, gradle, pluginFacade, projectConfigApplicator, gradleServices, initResult);
    }

    private static InitResult createInitResult(
        BuildAgentToolVersion buildAgentToolVersion,
        Gradle gradle,
        File rootDir,
        PluginFacade pluginFacade,
        ExtensionContainer extensions,
        InitMode type,
        GradleServices gradleServices
    ) {
        // Only a build with no parent is bootstrapped; a nested build skips bootstrapping and gets
        // a result with neither state nor message.
        if (gradle.getParent() == null) {
            // The user.home system property becomes a File, or null when the property is unset.
            BuildEnvironment buildEnvironment = new BuildEnvironment(
                buildAgentToolVersion,
                pluginFacade,
                gradle.getGradleHomeDir(),
                gradle.getGradleUserHomeDir(),
                Optional.ofNullable(System.getProperty("user.home")).map(File::new).orElse(null),
                rootDir,
                type.multi
            );
            BuildInitOutcome initOutcome;
            if (type.multi) {
                // The boolean is true only for FIRST_OF_MULTI; SECOND_OF_MULTI passes false.
                initOutcome = MultiBuildBootstrap.bootstrap(
                    buildAgentToolVersion,
                    gradleServices,
                    Objects.requireNonNull(extensions),
                    type == InitMode.FIRST_OF_MULTI,
                    buildEnvironment
                );
            } else {
                initOutcome = SingleBuildBootstrap.bootstrap(
                    gradle,
                    gradleServices,
                    buildAgentToolVersion.toolVersion,
                    buildAgentToolVersion.agentVersion,
                    buildEnvironment
                );
            }
            // An unsupported message takes precedence over any state, so the result carries no
            // accessor and the lite extension and unavailable cache are used.
            if (initOutcome.unsupportedMessage() != null) {
                return new InitResult(type, null, initOutcome.unsupportedMessage(), false);
            } else {
                return new InitResult(type, new StateHolder(initOutcome.state()), null, false);
            }
        } else {
            return new InitResult(type, null, null, true);
        }
    }

    private static <T extends ExtensionAware & PluginAware> void applyPlugin(
        T applicationTarget,
        InitMode type,
        Gradle gradle,
        PluginFacade pluginFacade,
        ProjectConfigApplicator projectConfigApplicator,
        GradleServices gradleServices,
        InitResult result
    ) {
        Callbacks callbacks = new Callbacks();

        // The accessor is published on the Gradle object under gradleEnterpriseStateAccess plus
        // the mode suffix; nothing is added when there is no state.
        if (result.stateAccess != null) {
            ((ExtensionAware) gradle).getExtensions().add("gradleEnterpriseStateAccess" + type.identifierSuffix, result.stateAccess);
        }

        GradleEnterpriseExtensionWithHiddenFeatures extension = resolveExtension(gradleServices, result, pluginFacade);

        // Only a Settings target gets the settings-level extension and the build cache
        // registration; the same extension instance is also added to every project later.
        if (applicationTarget instanceof Settings) {
            Settings settings = (Settings) applicationTarget;
            // Add Gradle Enterprise extension to settings
            settings.getExtensions().add(GradleEnterpriseExtension.class, "gradleEnterprise" + type.identifierSuffix, extension);

            // Register build cache
            registerBuildCacheService(result, settings);
        }

        // Setup plugin integration with test acceleration
        TestAccelerationWiring.configure(applicationTarget, result, callbacks);

        // Setup gradle state configuration
        addStateCallbacks(result, callbacks);
        // Extension actions are queued before task actions, so in each project the buildScan and
        // gradleEnterprise extensions exist before the tasks are registered.
        addExtensionCallbacks(extension, result, callbacks);
        addTaskCallbacks(result, callbacks);

        // Registration happens after all lists are filled, and the hooks read the lists only when
        // they fire.
        registerCallbacks(gradle, projectConfigApplicator, callbacks);
    }

    private static void registerCallbacks(Gradle gradle, ProjectConfigApplicator projectConfigApplicator, Callbacks callbacks) {
        // For each project the applicator hands over, the project actions run at once in list
        // order, and then a per-project afterEvaluate hook runs the after-evaluate actions on that
        // project.
        projectConfigApplicator.apply(project -> {
            for (Action<? super Project> projectAction : callbacks.projectActions) {
                projectAction.execute(project);
            }
            project.afterEvaluate((Project evaluatedProject) -> {
                for (Action<? super Project> afterEvaluateAction : callbacks.afterEvaluateActions) {
                    afterEvaluateAction.execute(evaluatedProject);
                }
            });
        });
        // Runs the Gradle-level actions once, after all projects have been evaluated.
        gradle.projectsEvaluated((Gradle g) -> {
            for (Action<? super Gradle> gradleAction : callbacks.gradleActions) {
                gradleAction.execute(g);
            }
        });
        // A single listener forwards the populated task graph to every collected graph listener.
        gradle.getTaskGraph().addTaskExecutionGraphListener(graph -> {
            for (TaskExecutionGraphListener listener : callbacks.graphListeners) {
                listener.graphPopulated(graph);
            }
        });
    }

    private static void registerBuildCacheService(
        InitResult result,
        Settings settings
    ) {
        // Any result without state, whether unsupported or non-top-level, registers
        // UnavailableBuildCacheService; only a bootstrapped build gets ConnectedBuildCacheService.
        settings.getBuildCache().registerBuildCacheService(
            GradleEnterpriseBuildCache.class,
            result.stateAccess == null
                ? UnavailableBuildCacheService.class
                : ConnectedBuildCacheService.class
        );
    }

    private static GradleEnterpriseExtensionWithHiddenFeatures resolveExtension(
        GradleServices gradleServices,
        InitResult initResult,
        PluginFacade pluginFacade
    ) {
        GradleEnterpriseExtensionWithHiddenFeatures extension;
        // The unsupported message is logged as a warning under the plugin's log source, and the
        // build continues with the stateless extension.
        if (initResult.unsupportedMessage != null) {
            // Inform about unsupported
            Logging.getLogger(pluginFacade.logSource).warn(initResult.unsupportedMessage);
            extension = createExtensionWithoutState(gradleServices);
        } else if (initResult.nonTopLevelBuild) {
            // Non-top-level builds get an extension without state
            extension = createExtensionWithoutState(gradleServices);
        } else {
            // Reaching this branch means createInitResult produced neither a message nor the
            // nested flag, so it must have built a StateHolder; a null accessor here breaks that
            // rule and fails fast.
            if (initResult.stateAccess == null) {
                throw new IllegalStateException();
            }

            extension = createExtensionForState(gradleServices, initResult.stateAccess);
        }
        return extension;
    }

    private static GradleEnterpriseExtensionWithHiddenFeatures createExtensionForState(
        GradleServices gradleServices,
        StateAccess stateAccess
    ) {
        // require throws IllegalStateException if no ObjectFactory is available. The build scan
        // extension is created first and passed with the same accessor into the enterprise
        // extension, so both share one state.
        ObjectFactory factory = gradleServices.require(ObjectFactory.class);
        return factory.newInstance(
            GradleEnterpriseExtensionImpl.class,
            stateAccess,
            factory.newInstance(
                BuildScanExtensionImpl.class,
                stateAccess
            )
        );
    }

    private static GradleEnterpriseExtensionWithHiddenFeatures createExtensionWithoutState(
        GradleServices gradleServices
    ) {
        ObjectFactory factory = gradleServices.require(ObjectFactory.class);
        // Same nesting as in the stateful case, but the lite classes take no state.
        return factory.newInstance(
            GradleEnterpriseExtensionLite.class,
            factory.newInstance(LiteBuildScanExtension.class)
        );
    }

    private static void addStateCallbacks(
        InitResult result,
        Callbacks callbacks
    ) {
        // Without state nothing is hooked. With state, onProjectEvaluated fires once per project
        // after it evaluates, and onProjectsEvaluated fires once after all projects have
        // evaluated.
        if (result.stateAccess != null) {
            callbacks.afterEvaluateActions.add(project -> result.stateAccess.onProjectEvaluated());
            callbacks.gradleActions.add(gradle -> result.stateAccess.onProjectsEvaluated());
        }
    }

    private static void addTaskCallbacks(
        InitResult result,
        Callbacks callbacks
    ) {
        if (result.stateAccess != null) {
            // For SECOND_OF_MULTI the names become provisionGradleEnterpriseAccessKeySecondary and
            // buildScanPublishPreviousSecondary; the other modes use the bare names.
            String accessKeyTaskName = "provisionGradleEnterpriseAccessKey" + result.type.identifierSuffix;
            String publishPrevTaskName = "buildScanPublishPrevious" + result.type.identifierSuffix;
            // Both tasks are registered in every project the applicator visits, not only in the
            // root.
            callbacks.projectActions.add(project -> {
                TaskRegistrar.register(project.getTasks(), accessKeyTaskName, ProvisionAccessKeyTask.class, task -> {
                    task.setGroup("Gradle Enterprise");
                    task.setDescription("Provisions a new access key for this build environment.");
                    // SATISFIES_NONE means the outputs are never up to date, so the task is never
                    // skipped when requested.
                    task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                });

                TaskRegistrar.register(project.getTasks(), publishPrevTaskName, BuildScanPublishPreviousTask.class, task -> {
                    task.setGroup("Gradle Enterprise");
                    task.setDescription("Publishes the data captured by the last build.");
                    task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                });
            });
            callbacks.graphListeners.add(graph -> {
                // A path of ':' plus the name matches only the root project's task, so the state
                // is notified only when one of the root copies is in the graph.
                if (graph.hasTask(":" + publishPrevTaskName) || graph.hasTask(":" + accessKeyTaskName)) {
                    result.stateAccess.onStateTaskRequested();
                }
            });
        }
    }

    private static void addExtensionCallbacks(
        GradleEnterpriseExtensionWithHiddenFeatures extension,
        InitResult result,
        Callbacks callbacks
    ) {
        // The names are built once, outside the per-project action. Every project receives the
        // same extension instance and its build scan child, so all projects refer to one object.
        String buildScanName = "buildScan" + result.type.identifierSuffix;
        String gradleEnterpriseName = "gradleEnterprise" + result.type.identifierSuffix;
        callbacks.projectActions.add(project -> {
            project.getExtensions().add(BuildScanExtension.class, buildScanName, extension.getBuildScan());
            project.getExtensions().add(GradleEnterpriseExtension.class, gradleEnterpriseName, extension);
        });
    }

    /**
     * Pairs the parsed version of the running Gradle with the current agent version and tags the
     * result as a Gradle agent.
     */
    public static BuildAgentToolVersion buildAgentToolVersionOf(Gradle gradle) {
        return new BuildAgentToolVersion(
            BuildAgentType.GRADLE,
            ToolVersion.parse(gradle.getGradleVersion()),
            CurrentBuildAgentVersion.get()
        );
    }

}
