/*
 * A variable of a linear constraint solver: it holds its ids, type and value and a list of the
 * rows in clientEquations that reference it. Rows register through addClientEquation. When the
 * variable gets a final value or a defining row, each registered row is updated and the list is
 * emptied. reset returns it to a blank state for reuse.
 */
package solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public boolean inUse;
    public float computedValue;

    public int solverId = -1;
    public int definitionId = -1;
    public int mType;
    public int usageCount = 0;
    public boolean isFinalValue = false;
    public final float[] strengthVector = new float[9];
    public final float[] clientStrengths = new float[9];
    public ArrayRow[] clientEquations = new ArrayRow[16];
    public int clientEquationCount = 0;
    public int clientRowCount = 0;

    public SolverVariable(int type) {
        mType = type;
    }

    /**
     * Duplicates, compared by identity, are ignored; when full the array doubles, so the 17th
     * distinct row grows it from 16 to 32.
     */
    public final void addClientEquation(ArrayRow equation) {
        for (int i = 0; i < clientEquationCount; i++) {
            if (clientEquations[i] == equation) return;
        }
        if (clientEquationCount >= clientEquations.length) {
            clientEquations = Arrays.copyOf(clientEquations, clientEquations.length * 2);
        }
        clientEquations[clientEquationCount] = equation;
        clientEquationCount++;
    }

    /**
     * Later entries shift down by one so order is kept; a row not in the list is ignored.
     */
    public final void removeClientEquation(ArrayRow equation) {
        for (int i = 0; i < clientEquationCount; i++) {
            if (clientEquations[i] == equation) {
                for (int j = i; j < clientEquationCount - 1; j++) {
                    clientEquations[j] = clientEquations[j + 1];
                }
                clientEquationCount--;
                return;
            }
        }
    }

    /**
     * Only the used slots of clientEquations are nulled; the array keeps any size it has grown to.
     */
    public final void reset() {
        mType = 5;
        usageCount = 0;
        solverId = -1;
        definitionId = -1;
        computedValue = 0;
        isFinalValue = false;

        for (int i = 0; i < clientEquationCount; i++) {
            clientEquations[i] = null;
        }
        clientEquationCount = 0;
        clientRowCount = 0;
        inUse = false;
        Arrays.fill(clientStrengths, 0f);
    }

    @Override
    public final int compareTo(Object o) {
        // Orders by solverId ascending; the argument has to be a SolverVariable or the cast throws
        // ClassCastException.
        return solverId - ((SolverVariable) o).solverId;
    }

    public final void setFinalValue(LinearSystem system, float value) {
        computedValue = value;
        isFinalValue = true;
        // The count is cached before the rows are updated, and the list is emptied afterwards.
        int count = this.clientEquationCount;
        definitionId = -1;
        for (int i = 0; i < count; i++) {
            clientEquations[i].updateFromSystem(system, this, false);
        }
        clientEquationCount = 0;
    }

    public final void updateClientEquations(LinearSystem system, ArrayRow definition) {
        // Each registered row gets definition in place of this variable; the list is then emptied,
        // so rows have to register again.
        int count = this.clientEquationCount;
        for (int i = 0; i < count; i++) {
            clientEquations[i].updateFromRow(system, definition, false);
        }
        clientEquationCount = 0;
    }

    @Override
    public final String toString() {
        return "" + solverId;
    }
}
