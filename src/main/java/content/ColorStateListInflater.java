/*
 * Builds a ColorStateList from selector XML. It walks the selector's direct item children and
 * resolves each item's color and alpha through the theme or the plain resources. The remaining
 * attributes of each item become its state spec. Color and spec go into two parallel, growing
 * arrays that are trimmed at the end.
 */
package content;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListInflater {
    // Sorted ascending, as obtainStyledAttributes requires.
    public static final int[] ATTRS = {android.R.attr.color, android.R.attr.alpha};

    /**
     * Inflates a selector; the parser must already be on its start tag. Each direct item gives
     * android:color (default magenta) with its alpha scaled by android:alpha, for the state spec
     * made of its other attributes (+id when true, -id when false).
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        if (!"selector".equals(parser.getName())) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + parser.getName());
        }
        // Items are the tags exactly one level below the selector; deeper tags are skipped.
        int innerDepth = parser.getDepth() + 1;
        int[][] specs = new int[20][];
        int[] colors = new int[20];
        int count = 0;
        int type;
        // The loop ends at the document end or at the selector's own end tag, which is the first
        // END_TAG shallower than the items.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() >= innerDepth)) {
            if (type != XmlPullParser.START_TAG || parser.getDepth() > innerDepth || !"item".equals(parser.getName())) continue;
            // With a theme, theme attribute references in the item resolve; without one, only
            // plain resource values do.
            TypedArray a = theme != null ? theme.obtainStyledAttributes(attrs, ATTRS, 0, 0) : resources.obtainAttributes(attrs, ATTRS);
            int base = a.getColor(0, Color.MAGENTA);
            float alpha = a.getFloat(1, 1f);
            a.recycle();
            int[] spec = new int[attrs.getAttributeCount()];
            int size = 0;
            for (int i = 0; i < spec.length; i++) {
                int id = attrs.getAttributeNameResource(i);
                if (id != android.R.attr.color && id != android.R.attr.alpha) {
                    // A state attribute becomes its id when true and minus its id when false, e.g.
                    // state_pressed="false" gives -android.R.attr.state_pressed.
                    spec[size++] = attrs.getAttributeBooleanValue(i, false) ? id : -id;
                }
            }
            // Both arrays double together when full (20, 40, 80 and so on), which keeps their
            // indexes aligned.
            if (count == colors.length) {
                colors = Arrays.copyOf(colors, count * 2);
                specs = Arrays.copyOf(specs, count * 2);
            }
            // E.g. base 0x80FF0000 with alpha 0.5 gives round(128 * 0.5) = 64, so the stored color
            // is 0x40FF0000; the clamp keeps scaled values inside 0 to 255.
            int newAlpha = Math.min(255, Math.max(0, Math.round(Color.alpha(base) * alpha)));
            colors[count] = (base & 0xFFFFFF) | (newAlpha << 24);
            // The spec is cut down to the state attributes actually found.
            specs[count++] = Arrays.copyOf(spec, size);
        }
        // Trimmed to count so the list sees only filled entries; a selector with no items gives
        // empty arrays.
        return new ColorStateList(Arrays.copyOf(specs, count), Arrays.copyOf(colors, count));
    }
}
