/*
 * The constructor makes two passes over the bytes. The first counts lines to size entries; the
 * second copies each line without its '\n' or a trailing '\r'. Lookups afterwards only index that
 * array.
 */
package unnamed;

/**
 * A text resource read whole at construction, one entry per line (a trailing '\r' is dropped).
 * Entries are byte[] as the font draws them; an index past either end gives an empty entry.
 */
public final class ResourceFile {

    private static final byte[] EMPTY = new byte[0];

    private final byte[][] entries;

    public ResourceFile(String path) {
        byte[] data = Resources.readBytes(path);
        // A missing file fails at once rather than leaving an empty table.
        if (data == null) {
            throw new IllegalArgumentException("missing resource " + path);
        }
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // A line counts at each '\n', and once more at the last byte when that byte is not
            // one: "a\nb" gives 2, "a\n" gives 1, and empty data gives 0.
            if (data[i] == '\n' || i == data.length - 1) {
                count++;
            }
        }
        entries = new byte[count][];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = start;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            int next = end + 1;
            // Only a '\r' right before the line end is dropped, so "ab\r\n" gives "ab".
            if (end > start && data[end - 1] == '\r') {
                end--;
            }
            entries[n] = new byte[end - start];
            System.arraycopy(data, start, entries[n], 0, end - start);
            start = next;
        }
    }

    /**
     * Entry i, or an empty entry when i is below 0 or not below size().
     */
    public byte[] get(int i) {
        // Every miss returns the same shared EMPTY array.
        return i < 0 || i >= entries.length ? EMPTY : entries[i];
    }

    /**
     * The entries at the given indexes, in that order (as option lists take them).
     */
    public byte[][] get(int... idx) {
        byte[][] rows = new byte[idx.length][];
        for (int k = 0; k < idx.length; k++) {
            rows[k] = get(idx[k]);
        }
        return rows;
    }

    public int size() {
        return entries.length;
    }
}
