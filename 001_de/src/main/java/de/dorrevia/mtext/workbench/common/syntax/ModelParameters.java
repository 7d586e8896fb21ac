package de.dorrevia.mtext.workbench.common.syntax;

import java.util.Objects;

/**
 * The parameters of a model call line: what follows the model name after the first ';', e.g.
 * "a;b" in "#M;a;b". Null when the call has no parameters.
 */
public class ModelParameters {
    private final String mParameters;

    public ModelParameters(final String parameters) {
        mParameters = parameters;
    }

    /**
     * Returns the parameters as they follow the model name in the line: ";a;b", or "" when there
     * are none.
     */
    @Override
    public String toString() {
        return mParameters == null ? "" : ";" + mParameters;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mParameters);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ModelParameters other = (ModelParameters) obj;
        return Objects.equals(mParameters, other.mParameters);
    }
}
