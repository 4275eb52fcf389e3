package solver;

/**
 * The system the rows belong to; rows are updated in place, so nothing is read from it here.
 */
public class LinearSystem {
}
