/*
 * Adapts Java lists to the libbox StringIterator and NetworkInterfaceIterator interfaces, each
 * returning a single-pass iterator.
 */
package com.obrerex.outsideworld;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import libbox.NetworkInterface;
import libbox.NetworkInterfaceIterator;
import libbox.StringIterator;

/** libbox 迭代器适配器。 */
final class Iterators {
    private Iterators() {}

    static StringIterator strings(final List<String> values) {
        // Copies the list so that later changes to the caller's list do not affect iteration or
        // len.
        final List<String> safe = new ArrayList<>(values);
        return new StringIterator() {
            private final Iterator<String> iterator = safe.iterator();
            public boolean hasNext() { return iterator.hasNext(); }
            public String next() { return iterator.next(); }
            public int len() { return safe.size(); }
        };
    }

    static NetworkInterfaceIterator interfaces(final List<NetworkInterface> values) {
        return new NetworkInterfaceIterator() {
            // Iterates the caller's list directly, without a copy, and offers no length.
            private final Iterator<NetworkInterface> iterator = values.iterator();
            public boolean hasNext() { return iterator.hasNext(); }
            public NetworkInterface next() { return iterator.next(); }
        };
    }
}
