package com.torronix.enterprise.version.buildagent;

import java.util.Arrays;

public final class ToolVersion implements Comparable<ToolVersion> {

    private final int[] numbers;
    private final String version;

    private ToolVersion(String version) {
        this.numbers = Arrays.stream((version.split("-")[0] + ".0.0").split("\\.")).limit(3).mapToInt(Integer::parseInt).toArray();
        this.version = version;
    }

    public static ToolVersion parse(String version) {
        return new ToolVersion(version);
    }

    /**
     * A version with a qualifier, e.g. 6.0-rc-1, comes before the same version without one.
     */
    @Override
    public int compareTo(ToolVersion other) {
        int result = Arrays.compare(numbers, other.numbers);
        return result != 0 ? result : Boolean.compare(other.version.contains("-"), version.contains("-"));
    }

    @Override
    public String toString() {
        return version;
    }

}
