/*
 * Only for a primary instance, this adds an after-evaluate action that raises each Test task still
 * at one fork to half the available processors, with a minimum of one.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal.task;

import com.torronix.scan.plugin.internal.PluginConfigurator.*;

import org.gradle.api.tasks.testing.Test;

public final class TestAccelerationWiring {

    public static void configure(Object applicationTarget, InitResult result, Callbacks callbacks) {
        if (result.type.primary) {
            callbacks.afterEvaluateActions.add(project -> project.getTasks().withType(Test.class).configureEach(test -> {
                // Any other value set by a build script is kept. For example, 8 processors give 4
                // forks, and 1 processor gives 0, which max lifts to 1.
                if (test.getMaxParallelForks() == 1) {
                    test.setMaxParallelForks(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
                }
            }));
        }
    }

}
