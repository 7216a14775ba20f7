/*
 * Read-only accessors for the build's version, revision, branch and build.
 */
package net.belnetec.androidsdk.version;

public interface VersionInfo {
    String getVersion();

    String getRevision();

    String getBranch();

    String getBuild();
}
