package com.torronix.scan.plugin.internal;

import com.torronix.nullability.Nullable;

import java.io.File;

public interface StateAccess {

    void onProjectEvaluated();

    void onProjectsEvaluated();

    void onStateTaskRequested();

    @Nullable
    String getServer();

    void setServer(@Nullable String server);

    File getPreviousBuildData();

}
