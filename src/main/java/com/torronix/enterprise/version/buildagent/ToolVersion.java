/*
 * Version string ordered by its first three numbers, with a dashed pre-release placed below its
 * release.
 */
package com.torronix.enterprise.version.buildagent;

import java.util.Arrays;

public record ToolVersion(String version) implements Comparable<ToolVersion> {

    public static ToolVersion parse(String version) {
        return new ToolVersion(version);
    }

    /**
     * 6.0-rc-1 comes before 6.0.
     */
    public int compareTo(ToolVersion other) {
        int result = Arrays.compare(numbers(), other.numbers());
        // On equal numbers the version without a dash wins: the result is negative when only this
        // version has a dash.
        return result != 0 ? result : Boolean.compare(other.version.contains("-"), version.contains("-"));
    }

    private int[] numbers() {
        // The text before any dash is padded with .0.0 and cut to three numbers: 6 becomes 6,0,0,
        // and 8.10.2 stays 8,10,2. A part that is not a number throws NumberFormatException.
        return Arrays.stream((version.split("-")[0] + ".0.0").split("\\.")).limit(3).mapToInt(Integer::parseInt).toArray();
    }

    public String toString() {
        return version;
    }

}
