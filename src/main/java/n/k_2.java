package n;

import java.util.HashMap;

/**
 * Key to value map compared by equals (graph nodes to their dependencies, menus to wrappers).
 */
public class k_2 extends HashMap<Object, Object> {
}
