/*
 * Tests SolverVariable's list of client rows and how fixing or defining a variable substitutes
 * into them. The row helper builds a row for variable holding constant plus coefficient times v.
 */
package solver;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolverVariableTest {
    private static ArrayRow row(SolverVariable variable, float constant, SolverVariable v, float coefficient) {
        ArrayRow r = new ArrayRow();
        r.variable = variable;
        r.constantValue = constant;
        r.variables.put(v, coefficient);
        return r;
    }

    @Test
    public void tracksEachClientRowOnceInOrder() {
        SolverVariable v = new SolverVariable(0);
        ArrayRow[] rows = new ArrayRow[17];
        for (int i = 0; i < 17; i++) {
            rows[i] = new ArrayRow();
            v.addClientEquation(rows[i]);
            // Adding the same row twice keeps one entry, so 17 rows count 17 and the array has
            // grown to 32 slots.
            v.addClientEquation(rows[i]);
        }
        assertEquals(17, v.clientEquationCount);
        assertEquals(32, v.clientEquations.length);
        v.removeClientEquation(rows[1]);
        v.removeClientEquation(new ArrayRow());
        assertEquals(16, v.clientEquationCount);
        // Removal shifts later rows down, so rows[2] moves to slot 1; an unknown row leaves the
        // list unchanged.
        assertSame(rows[2], v.clientEquations[1]);
    }

    @Test
    public void setFinalValueSubstitutesIntoClientRows() {
        SolverVariable v = new SolverVariable(0), x = new SolverVariable(0), other = new SolverVariable(0);
        ArrayRow r = row(x, 2, v, 3), unrelated = row(x, 1, other, 2);
        v.addClientEquation(r);
        v.addClientEquation(unrelated);
        v.setFinalValue(new LinearSystem(), 5);
        // v = 5 folds into r as 2 + 3 × 5 = 17, and the v term goes; unrelated has no v term and
        // keeps 1.
        assertEquals(17, r.constantValue, 1e-6);
        assertFalse(r.variables.containsKey(v));
        assertEquals(1, unrelated.constantValue, 1e-6);
        assertEquals(0, v.clientEquationCount);
        assertTrue(v.isFinalValue);
    }

    @Test
    public void updateClientEquationsRewritesRowsFromDefinition() {
        SolverVariable s = new SolverVariable(0), w = new SolverVariable(0), x = new SolverVariable(0);
        ArrayRow r = row(x, 1, s, 3);
        s.addClientEquation(r);
        s.updateClientEquations(null, row(s, 4, w, 2));
        // Substituting s = 4 + 2w into 1 + 3s gives 1 + 12 + 6w, so the constant is 13 and w's
        // coefficient is 6.
        assertEquals(13, r.constantValue, 1e-6);
        assertFalse(r.variables.containsKey(s));
        assertEquals(6, r.variables.get(w), 1e-6);
        assertEquals(0, s.clientEquationCount);
        w.setFinalValue(null, 1);
        // The rewrite registered r as a client of w, so w = 1 adds 6 × 1 to give 19.
        assertEquals(19, r.constantValue, 1e-6);
    }

    @Test
    public void cancelledTermIsDroppedWithItsClientLink() {
        SolverVariable s = new SolverVariable(0), w = new SolverVariable(0);
        ArrayRow r = row(new SolverVariable(0), 0, s, 3);
        r.variables.put(w, -6f);
        w.addClientEquation(r);
        s.addClientEquation(r);
        s.updateClientEquations(null, row(s, 0, w, 2));
        // 3s becomes 6w, which cancels the existing -6w; no terms remain and r is removed from w's
        // clients.
        assertTrue(r.variables.isEmpty());
        assertEquals(0, w.clientEquationCount);
    }
}
