/*
 * Keeps a download result's source string and size on the Go side and exposes them through native
 * getters and setters. The Java object holds only a reference number, which it registers with Seq.
 * Equality, hashing and printing all read the current values through those getters.
 */
package androidbridge;

import go.Seq;

import java.util.Arrays;

/** Result of an Android update download. */
public final class AndroidDownloadResult implements Seq.Proxy {
    static { Androidbridge.touch(); }

    /**
     * Handle to the Go-side value. It is fixed at construction and is not part of equals or
     * hashCode.
     */
    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    AndroidDownloadResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public AndroidDownloadResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();


    public final native String getSource();
    public final native void setSource(String v);

    public final native long getSize();
    public final native void setSize(long v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AndroidDownloadResult)) {
            return false;
        }
        AndroidDownloadResult that = (AndroidDownloadResult)o;
        // Two proxies with different refnums but the same Source and Size compare equal, since
        // only getter values are compared. A null Source matches only a null Source.
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else if (!thisSource.equals(thatSource))
            return false;
        long thisSize = this.getSize();
        long thatSize = that.getSize();
        if(thisSize != thatSize)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getSource(), getSize()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AndroidDownloadResult").append("{");
        b.append("Source:").append(getSource()).append(",");
        b.append("Size:").append(getSize()).append(",");
        return b.append("}").toString();
    }
}
