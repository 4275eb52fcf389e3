/*
 * Locates one element in a DER-encoded buffer by descending a path of sibling positions, parsing
 * each header with DerNode and narrowing the search window to the chosen element's content before
 * the next level.
 */
package der;

import asn1.DerNode;

import java.util.Arrays;

public final class DerUtil {
    /**
     * Walks data[0, len) by path: each entry is a 1-based sibling index, -1 or the path's end
     * stops. Every further level enters the content of the element picked before, primitive or
     * not. Returns a copy of the whole TLV picked last and puts its start index in j[0], or null
     * when the path runs past the data or the data is malformed.
     */
    public static byte[] findElement(byte[] data, int len, int[] j, short[] path) {
        int start = 0;
        int end = len;
        int tlvStart = -1;
        int tlvEnd = -1;
        for (int level = 0; level < path.length && path[level] != -1; level++) {
            int pos = start;
            DerNode node = new DerNode();
            // Siblings count from 1 and one DerNode is reused for each of them; a path entry of 0,
            // or any negative other than -1, never matches, so the scan runs past the window and
            // returns null.
            for (int n = 1; ; n++) {
                if (pos >= end) {
                    return null;
                }
                int next = node.parse(data, pos, end - pos);
                if (next == -1) {
                    return null;
                }
                if (n == path[level]) {
                    break;
                }
                pos = next;
            }
            tlvStart = pos;
            // The code treats node.offset as the content start and offset + length as the element
            // end, both as indices into data. For example, path {2, 1} skips the first top-level
            // element, enters the second and returns its first child.
            tlvEnd = node.offset + node.length;
            start = node.offset;
            end = tlvEnd;
        }
        if (tlvStart == -1) {
            return null;
        }
        // j is written only on success, so a null result leaves it untouched.
        j[0] = tlvStart;
        return Arrays.copyOfRange(data, tlvStart, tlvEnd);
    }
}
