package com.torronix.scan.eventmodel.gradle;

import com.torronix.nullability.Nullable;

public record DaemonState_1_0(boolean healthy, @Nullable String unhealthyReason) {
}
