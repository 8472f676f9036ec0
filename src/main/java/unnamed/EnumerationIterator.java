/*
 * Adapts a zip entry Enumeration to Iterator so the entries can be used in for-each loops.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;

public final class EnumerationIterator implements Iterator<ZipEntry> {
    public final Enumeration<? extends ZipEntry> entries;

    public EnumerationIterator(Enumeration<? extends ZipEntry> entries) {
        this.entries = entries;
    }

    @Override
    public boolean hasNext() {
        // remove is not overridden, so it keeps Iterator's default of throwing
        // UnsupportedOperationException.
        return entries.hasMoreElements();
    }

    @Override
    public ZipEntry next() {
        return entries.nextElement();
    }
}
