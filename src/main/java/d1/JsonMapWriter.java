/*
 * Turns a raw Map into JSON text through org.json's JSONObject and writes it to the Writer,
 * without flushing or closing it.
 */
package d1;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

public final class JsonMapWriter {
    /**
     * Writes the map as one JSON object, entries in the map's iteration order.
     */
    public static void write(Map map, Writer out) throws IOException {
        out.write(new JSONObject(map).toString());
    }
}
