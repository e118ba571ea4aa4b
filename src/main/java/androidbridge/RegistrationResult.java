/*
 * Holds a registration response as Go-side fields reached through native accessors: a JSON string,
 * a source, a sequence number and a last-good flag. Java keeps only the refnum registered with
 * Seq. The value-based equals, hashCode and toString all go through the getters, so each call
 * crosses into native code once per field per object.
 */
package androidbridge;

import go.Seq;

import java.util.Arrays;

/** Registration response returned by the Go client. */
public final class RegistrationResult implements Seq.Proxy {
    static { Androidbridge.touch(); }

    /**
     * Go reference handle. It is fixed per instance and ignored by equality.
     */
    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    RegistrationResult(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a new Go value through __New before registering it. The package-private
     * constructor instead adopts an existing refnum.
     */
    public RegistrationResult() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();


    public final native String getJSON();
    public final native void setJSON(String v);

    public final native String getSource();
    public final native void setSource(String v);

    public final native long getSequence();
    public final native void setSequence(long v);

    public final native boolean getLastGood();
    public final native void setLastGood(boolean v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RegistrationResult)) {
            return false;
        }
        RegistrationResult that = (RegistrationResult)o;
        // JSON is compared as exact text, so two responses with the same content but different
        // whitespace or key order are unequal.
        String thisJSON = this.getJSON();
        String thatJSON = that.getJSON();
        if (thisJSON == null) {
            if (thatJSON != null)
                return false;
        } else if (!thisJSON.equals(thatJSON))
            return false;
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else if (!thisSource.equals(thatSource))
            return false;
        long thisSequence = this.getSequence();
        long thatSequence = that.getSequence();
        if(thisSequence != thatSequence)
            return false;
        boolean thisLastGood = this.getLastGood();
        boolean thatLastGood = that.getLastGood();
        if(thisLastGood != thatLastGood)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Arrays.hashCode(new Object[] {getJSON(), getSource(), getSequence(), getLastGood()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RegistrationResult").append("{");
        b.append("JSON:").append(getJSON()).append(",");
        b.append("Source:").append(getSource()).append(",");
        b.append("Sequence:").append(getSequence()).append(",");
        b.append("LastGood:").append(getLastGood()).append(",");
        return b.append("}").toString();
    }
}
