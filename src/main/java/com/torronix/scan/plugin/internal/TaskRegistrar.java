/*
 * Registers tasks lazily through TaskContainer.register, so the configure action runs only when
 * the task is realized.
 */
package com.torronix.scan.plugin.internal;

import org.gradle.api.*;
import org.gradle.api.tasks.TaskContainer;

final class TaskRegistrar {

    static <T extends Task> void register(TaskContainer tasks, String name, Class<T> type, Action<? super T> configure) {
        tasks.register(name, type, configure);
    }

}
