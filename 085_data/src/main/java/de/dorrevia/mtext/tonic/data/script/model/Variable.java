package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Objects;

/**
 * An operand that names data by a dotted path, possibly followed by method calls such as
 * toLowerCase(). The name is printed verbatim.
 */
public class Variable implements Operand {

    private final String mName;

    /**
     * Constructor.
     *
     * @param name the name of the variable.
     */
    public Variable(String name) {
        mName = name;
    }

    /**
     * Gets the name of this variable.
     *
     * @return The name of the variable.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the internal data node name of this variable.
     *
     * @return The internal data node name for this variable.
     */
    public String getNodeName() {
        return getDataNodeName(mName);
    }

    // Operand implementation

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Operand#getValue()
     */
    @Override
    public String getValue() {
        return getName();
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Operand#isLowerCase()
     */
    @Override
    public boolean isLowerCase() {
        // Requires a non-null name. This is true only when the lower-case call is the very last
        // part of the name.
        return mName.endsWith(".toLowerCase()");
    }

    // java object

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Variable other = (Variable) obj;
        return Objects.equals(mName, other.mName);
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getValue();
    }

    // util

    /**
     * Gets the data node name from the specified variable name by cutting off the first method
     * call, e.g. <code>node.column.operator("value").operator</code> results in
     * <code>node.column</code>. A name without any method call is returned unchanged.
     * Hint: For a table data node the operator <code>.instance</code> is ignored as this specifies
     * only the query instance.
     *
     * @param name the variable value.
     * @return The data node name as it is described in the data definition.
     */
    public static String getDataNodeName(String name) {
        // Null names, empty names and names without "(" are returned unchanged.
        if (!Utils.isEmpty(name)) {
            // search for first parenthesis
            for (int i = name.indexOf('('); i != -1; i = name.indexOf('(', i + 1)) {
                int index = name.substring(0, i).lastIndexOf('.');
                // A "(" with no dot before it is skipped and the next one is tried.
                if (index != -1) {
                    // ensure to ignore the instance operator
                    String operator = name.substring(index, i);
                    // Example: "tab.instance(2).col.startsWith('a')" passes over .instance and
                    // returns "tab.instance(2).col", so the query instance stays in the node name.
                    if (!".instance".equals(operator)) {
                        return name.substring(0, index);
                    }
                }
            }
        }
        return name;
    }
}
