/*
 * Holds one solver equation as a constant plus coefficient-weighted variables. It substitutes
 * known values or other rows into that equation and keeps each variable's list of client equations
 * in step with the terms present.
 */
package solver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Solver row: variable = constantValue + the sum of coefficient * variable over variables.
 */
public final class ArrayRow {
    public SolverVariable variable;
    public float constantValue;
    /**
     * Insertion-ordered, so substitution visits terms in a fixed order; each variable appears at
     * most once.
     */
    public final LinkedHashMap<SolverVariable, Float> variables = new LinkedHashMap<>();

    /**
     * Replaces v by its final value; a variable without a final value or not in the row changes
     * nothing.
     */
    public final void updateFromSystem(LinearSystem system, SolverVariable v, boolean remove) {
        if (v == null || !v.isFinalValue) return;
        Float coefficient = variables.remove(v);
        if (coefficient == null) return;
        // Example: with 2·v in the row and v fixed at 3, the term is removed and constantValue
        // grows by 6.
        constantValue += coefficient * v.computedValue;
        if (remove) v.removeClientEquation(this);
    }

    /**
     * Replaces definition.variable by the definition's right-hand side. Variables new to this row
     * register it as a client; terms that cancel out (below 0.001) are dropped.
     */
    public final void updateFromRow(LinearSystem system, ArrayRow definition, boolean remove) {
        Float coefficient = variables.remove(definition.variable);
        if (coefficient == null) return;
        // Example: x = 1 + 2a with a = 4 + 0.5b - 0.5c becomes x = 9 + b - c. If the row already
        // held +1·c, that term would cancel and be dropped.
        constantValue += coefficient * definition.constantValue;
        for (Map.Entry<SolverVariable, Float> term : definition.variables.entrySet()) {
            SolverVariable w = term.getKey();
            Float old = variables.get(w);
            float value = (old == null ? 0 : old) + coefficient * term.getValue();
            if (Math.abs(value) < 0.001f) {
                variables.remove(w);
                w.removeClientEquation(this);
            } else {
                variables.put(w, value);
                // Only terms new to the row register it, so this loop never adds the row as a
                // client of the same variable twice.
                if (old == null) w.addClientEquation(this);
            }
        }
        if (remove) definition.variable.removeClientEquation(this);
    }
}
