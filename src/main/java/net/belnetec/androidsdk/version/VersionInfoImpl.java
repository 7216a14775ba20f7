/*
 * Holds fixed version, revision, branch and build strings, returns them through the VersionInfo
 * getters, and lazily joins revision, branch and build into one display string.
 */
package net.belnetec.androidsdk.version;

public class VersionInfoImpl implements VersionInfo {
    private String _version = "1.5.0.1013";
    private String _revision = "1.5.0-1013-g71322f0";
    private String _branch = "RSL-388_ten_minute_competition";
    private String _build = "2";

    /**
     * Cached toString text, null until the first call.
     */
    private String _string;

    @Override
    public String getVersion() {
        return _version;
    }

    @Override
    public String getRevision() {
        return _revision;
    }

    @Override
    public String getBranch() {
        return _branch;
    }

    @Override
    public String getBuild() {
        return _build;
    }

    @Override
    public String toString() {
        // Built on first call and reused; nothing changes these fields, so the cached text stays
        // current.
        if (_string == null)
            _string = String.format("%s %s%s", getRevision(), getBranch(), getBuild().length() > 0 ? ".b"+getBuild() : "");
        // Gives the revision, a space, then the branch with ".b2" appended for build "2"; an empty
        // build adds no suffix.
        return _string;
    }
}
