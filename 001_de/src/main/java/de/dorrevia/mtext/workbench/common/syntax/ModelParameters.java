package de.dorrevia.mtext.workbench.common.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The parameters of a model call line: what follows the model name after the first ';', e.g.
 * "a;b" in "#M;a;b". Null when the call has no parameters.
 */
public class ModelParameters {
    /** Starts the last segment when it holds the call's description: "a;b;$dpy=Text". */
    private static final String DESCRIPTION_PREFIX = "$dpy=";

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

    /**
     * Returns the parameters as toString() does, or without the description segment: ";a;b" for
     * "a;b;$dpy=Text", and "" when no value is left.
     */
    public String toString(final boolean withDescription) {
        if (withDescription) {
            return toString();
        }
        final String values = getValuesPart();
        return values.length() == 0 ? "" : ";" + values;
    }

    /**
     * Returns the number of parameter values. A trailing empty segment and the description are no
     * values: "a;;c;" has three.
     */
    public int size() {
        return getValues().size();
    }

    /**
     * Returns the parameter value at the given 0-based position.
     */
    public String get(final int index) {
        return getValues().get(index);
    }

    /**
     * Returns the description of the call (the text after "$dpy="), or null when it has none.
     */
    public String getDescription() {
        final String description = getDescriptionWithPrefix();
        return description == null ? null : description.substring(DESCRIPTION_PREFIX.length());
    }

    /**
     * Returns the description segment with its prefix, "$dpy=Text", or null when there is none.
     */
    public String getDescriptionWithPrefix() {
        if (mParameters == null) {
            return null;
        }
        final String last = mParameters.substring(mParameters.lastIndexOf(';') + 1);
        return last.startsWith(DESCRIPTION_PREFIX) ? last : null;
    }

    /** The parameters without the description segment and the ';' before it. */
    private String getValuesPart() {
        if (mParameters == null) {
            return "";
        }
        if (getDescriptionWithPrefix() == null) {
            return mParameters;
        }
        return mParameters.substring(0, Math.max(mParameters.lastIndexOf(';'), 0));
    }

    private List<String> getValues() {
        final List<String> values = new ArrayList<>();
        final String part = getValuesPart();
        if (part.length() > 0) {
            for (final String value : part.split(";", -1)) {
                values.add(value);
            }
            // As the kernel reads the call, an empty last segment passes no value.
            if (values.get(values.size() - 1).length() == 0) {
                values.remove(values.size() - 1);
            }
        }
        return values;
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
