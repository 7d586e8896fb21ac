/*
 * SystemField that also carries a boolean, fixed at construction and read through isEmptyBackPage;
 * the other four arguments pass unchanged to the SystemField constructor.
 */
package de.dorrevia.mtext.editor.model;

public class PageSystemField extends SystemField {

    private final boolean mEmptyBackPage;

    public PageSystemField(int position, VariableName variable, String name, String value, boolean emptyBackPage) {
        super(position, variable, name, value);
        mEmptyBackPage = emptyBackPage;
    }

    public boolean isEmptyBackPage() {
        return mEmptyBackPage;
    }

}
