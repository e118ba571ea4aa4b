// Stand-in for gomobile's runtime class go.Seq (outside code): the Java side keeps the proxies it
// is handed by reference number; there is no Go side to count references for.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Object> TRACKED = new ConcurrentHashMap<>();

    private Seq() {}

    public static void touch() {}

    public static void trackGoRef(int refnum, Object proxy) {
        TRACKED.put(refnum, proxy);
    }

    public static void incGoRef(int refnum, Object proxy) {
        TRACKED.put(refnum, proxy);
    }

    public interface Proxy {
        int incRefnum();
    }
}
