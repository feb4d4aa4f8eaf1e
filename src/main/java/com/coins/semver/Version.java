/*
 * Immutable version value. parse splits text into numbers, pre-release and build. The constructor
 * rejects negative numbers and turns null labels into empty strings. compareTo orders by major,
 * minor and patch, then by pre-release, and ignores build.
 */
package com.coins.semver;

/**
 * A semantic version "major.minor.patch[-preRelease][+build]", ordered by its numbers and then by its
 * pre-release (a version with one comes before the same numbers without).
 */
public final class Version implements Comparable<Version>
{
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;
    public final String build;

    public Version(int major, int minor, int patch, String preRelease, String build)
    {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("Negative version number");
        }
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // An empty string stands for none, so compareTo and toString never meet null.
        this.preRelease = preRelease == null ? "" : preRelease;
        this.build = build == null ? "" : build;
    }

    /** Parses "1", "1.2", "1.2.3", with an optional "-pre" and "+build"; throws IllegalArgumentException. */
    public static Version parse(String text)
    {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty version");
        }
        String rest = text.trim();
        String build = "";
        String preRelease = "";
        // Build metadata is cut off first, so a dash inside it stays there: "1.2.3-rc+b-7" gives
        // build "b-7" and pre-release "rc".
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            build = rest.substring(plus + 1);
            rest = rest.substring(0, plus);
        }
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            preRelease = rest.substring(dash + 1);
            rest = rest.substring(0, dash);
        }
        // Limit -1 keeps trailing empty parts, so "1.2." fails in parseInt instead of passing as
        // 1.2.
        String[] parts = rest.split("\\.", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        // Missing parts stay 0, so "1.2" becomes 1.2.0; an empty, non-numeric or out-of-int-range
        // part makes parseInt throw, rethrown as IllegalArgumentException.
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + text, e);
        }
        return new Version(numbers[0], numbers[1], numbers[2], preRelease, build);
    }

    @Override
    public int compareTo(Version other)
    {
        if (major != other.major) return major < other.major ? -1 : 1;
        if (minor != other.minor) return minor < other.minor ? -1 : 1;
        if (patch != other.patch) return patch < other.patch ? -1 : 1;
        // With equal numbers, a version with no pre-release ranks above any pre-release, e.g.
        // 1.0.0-rc < 1.0.0; two versions without one are equal even with different builds.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return preRelease.isEmpty() ? (other.preRelease.isEmpty() ? 0 : 1) : -1;
        }
        // When both pre-releases are present they compare in plain String order, e.g. "alpha"
        // before "beta".
        return preRelease.compareTo(other.preRelease);
    }

    @Override
    public String toString()
    {
        return major + "." + minor + "." + patch + (preRelease.isEmpty() ? "" : "-" + preRelease) + (build.isEmpty() ? "" : "+" + build);
    }
}
