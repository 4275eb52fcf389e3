/*
 * Reads DER-encoded data in place, without copying. readHeader decodes one tag and length and
 * records where the content sits. parse calls it for the outer TLV, then walks the content,
 * reading each direct child's header in turn and chaining the children. Every position check is
 * against a limit, so a node never points past the TLV that holds it.
 */
package asn1;

/**
 * One DER TLV over a shared array. tag is the first identifier octet (0..255); offset and length
 * locate the content in data. A constructed TLV lists its direct children (firstChild, then next);
 * children are read one level deep, so their own firstChild stays null.
 */
public final class DerNode {
    public int tag;
    public byte[] data;
    public int offset;
    public int length;
    public DerNode firstChild;
    public DerNode next;

    /**
     * Parses the TLV starting at off within [off, off+len). Returns the index just past it, or -1
     * when it or a direct child is truncated, overlong or of indefinite length.
     */
    public int parse(byte[] b, int off, int len) {
        // Cleared first so that a reused node keeps no links from an earlier parse, even when this
        // one fails.
        firstChild = null;
        next = null;
        int end = readHeader(b, off, off + len);
        if (end == -1) {
            return -1;
        }
        // Bit 0x20 of the identifier marks a constructed encoding; primitive TLVs get no children.
        if ((tag & 0x20) != 0) {
            DerNode last = null;
            for (int pos = offset; pos < end; ) {
                DerNode child = new DerNode();
                // Children are bounded by the parent's end, not the caller's limit, so a child
                // that runs past its parent fails the whole parse.
                pos = child.readHeader(b, pos, end);
                if (pos == -1) {
                    return -1;
                }
                if (last == null) {
                    firstChild = child;
                } else {
                    last.next = child;
                }
                last = child;
            }
        }
        return end;
    }

    public int readHeader(byte[] b, int off, int limit) {
        // Rejects a null array, bounds outside the array and an empty range.
        if (b == null || off < 0 || limit > b.length || off >= limit) {
            return -1;
        }
        int p = off;
        int first = b[p++] & 0xFF;
        // All five low bits set means the tag number continues in extra octets; only the first
        // octet is kept in tag.
        if ((first & 0x1F) == 0x1F) {
            // high tag number: continuation octets have bit 8 set
            do {
                if (p >= limit) {
                    return -1;
                }
            } while ((b[p++] & 0x80) != 0);
        }
        if (p >= limit) {
            return -1;
        }
        // Short form: a byte below 0x80 is the length itself, e.g. 0x05 means five content bytes.
        int l = b[p++] & 0xFF;
        if (l == 0x80) {
            return -1;
        }
        if (l > 0x80) {
            int n = l & 0x7F;
            // At most three length octets are allowed, so l stays below 2^24 and the shifts never
            // overflow an int; e.g. 0x82 0x01 0x00 gives 256.
            if (n > 3 || n > limit - p) {
                return -1;
            }
            l = 0;
            while (n-- > 0) {
                l = (l << 8) | (b[p++] & 0xFF);
            }
        }
        // The content must end at or before limit.
        if (l > limit - p) {
            return -1;
        }
        // Fields are assigned only after every check, so a failed call leaves this node's fields
        // as they were.
        tag = first;
        data = b;
        offset = p;
        length = l;
        return p + l;
    }
}
