/*
 * Immutable definition that pairs a provider variable with an alias and renders the pair as a
 * .SERIAL line.
 */
package de.dorrevia.mtext.editor.model;

public class SerialDef {

    private final VariableName mProvider;
    private final VariableName mAlias;
    private final boolean mFromModel;


    public SerialDef(VariableName provider, VariableName alias, boolean fromModel) {
        mProvider = provider;
        mAlias = alias;
        mFromModel = fromModel;
    }

    public String toMTextString() {
        // Output is ".SERIAL <provider> as <alias>"; the fromModel flag is not written.
        StringBuffer result = new StringBuffer(".SERIAL");
        result.append(' ');
        result.append(mProvider.getName());
        result.append(" as ");
        result.append(mAlias.getName());
        return result.toString();
    }

    @Override
    public String toString() {
        return toMTextString();
    }

    public boolean isFromModel() {
        return mFromModel;
    }
}
