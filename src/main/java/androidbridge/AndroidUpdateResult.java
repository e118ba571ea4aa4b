/*
 * Carries the outcome of an update check as seven fields held on the Go side and reached through
 * native accessors: availability, version code and name, release notes, target path, file name and
 * source. Java keeps only refnum, which both constructors register with Seq. equals, hashCode and
 * toString read every field through the getters at call time, so they reflect whatever the Go side
 * currently holds.
 */
package androidbridge;

import go.Seq;

import java.util.Arrays;

/** Result of an Android update check. */
public final class AndroidUpdateResult implements Seq.Proxy {
    static { Androidbridge.touch(); }

    /**
     * Reference number for the Go value. It is set once in a constructor and left out of equals
     * and hashCode.
     */
    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Wraps a Go value that already has a reference number and registers this proxy for it.
     */
    AndroidUpdateResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks the native side for a fresh value through __New and registers the returned number with
     * Seq.
     */
    public AndroidUpdateResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();


    public final native boolean getAvailable();
    public final native void setAvailable(boolean v);

    public final native long getVersionCode();
    public final native void setVersionCode(long v);

    public final native String getVersionName();
    public final native void setVersionName(String v);

    public final native String getReleaseNotes();
    public final native void setReleaseNotes(String v);

    public final native String getTargetPath();
    public final native void setTargetPath(String v);

    public final native String getFileName();
    public final native void setFileName(String v);

    public final native String getSource();
    public final native void setSource(String v);

    /**
     * Compares fields in declaration order and returns at the first mismatch. Strings are compared
     * so that null matches only null. For example, two results that differ only in ReleaseNotes,
     * one null and one "x", are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AndroidUpdateResult)) {
            return false;
        }
        AndroidUpdateResult that = (AndroidUpdateResult)o;
        boolean thisAvailable = this.getAvailable();
        boolean thatAvailable = that.getAvailable();
        if(thisAvailable != thatAvailable)
            return false;
        long thisVersionCode = this.getVersionCode();
        long thatVersionCode = that.getVersionCode();
        if(thisVersionCode != thatVersionCode)
            return false;
        String thisVersionName = this.getVersionName();
        String thatVersionName = that.getVersionName();
        if (thisVersionName == null) {
            if (thatVersionName != null)
                return false;
        } else if (!thisVersionName.equals(thatVersionName))
            return false;
        String thisReleaseNotes = this.getReleaseNotes();
        String thatReleaseNotes = that.getReleaseNotes();
        if (thisReleaseNotes == null) {
            if (thatReleaseNotes != null)
                return false;
        } else if (!thisReleaseNotes.equals(thatReleaseNotes))
            return false;
        String thisTargetPath = this.getTargetPath();
        String thatTargetPath = that.getTargetPath();
        if (thisTargetPath == null) {
            if (thatTargetPath != null)
                return false;
        } else if (!thisTargetPath.equals(thatTargetPath))
            return false;
        String thisFileName = this.getFileName();
        String thatFileName = that.getFileName();
        if (thisFileName == null) {
            if (thatFileName != null)
                return false;
        } else if (!thisFileName.equals(thatFileName))
            return false;
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else if (!thisSource.equals(thatSource))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the seven field values in the same order equals checks them, so objects that are
        // equal under equals hash alike.
        return Arrays.hashCode(new Object[] {getAvailable(), getVersionCode(), getVersionName(), getReleaseNotes(), getTargetPath(), getFileName(), getSource()});
    }

    @Override
    public String toString() {
        // Builds, for example, AndroidUpdateResult{Available:true,VersionCode:29,...,Source:null,}
        // with a comma after every field, the last one included. Null strings print as null.
        StringBuilder b = new StringBuilder();
        b.append("AndroidUpdateResult").append("{");
        b.append("Available:").append(getAvailable()).append(",");
        b.append("VersionCode:").append(getVersionCode()).append(",");
        b.append("VersionName:").append(getVersionName()).append(",");
        b.append("ReleaseNotes:").append(getReleaseNotes()).append(",");
        b.append("TargetPath:").append(getTargetPath()).append(",");
        b.append("FileName:").append(getFileName()).append(",");
        b.append("Source:").append(getSource()).append(",");
        return b.append("}").toString();
    }
}
