package org.apache.fop.render.ps.extensions;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * PostScript code for the page setup section of a page (e.g. the selection of an input tray),
 * written there by the PostScript document handler.
 */
public class PSPageSetupCode extends PSSetupCode {

    /** element name */
    protected static final String ELEMENT = "ps-page-setup-code";

    /**
     * @param name the name of the code, may be null
     * @param content the PostScript code
     */
    public PSPageSetupCode(String name, String content) {
        super(name, content);
    }

    /** {@inheritDoc} */
    protected String getElement() {
        return ELEMENT;
    }
}
