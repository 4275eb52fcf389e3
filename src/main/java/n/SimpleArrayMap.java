package n;

import java.util.HashMap;

/**
 * Key to value map compared by equals (graph nodes to their dependencies, menus to wrappers).
 */
public class SimpleArrayMap extends HashMap<Object, Object> {
}
