/*
 * Enumerates element roles, each with the mixed-case name that toString returns; for example,
 * BLOCKQUOTE gives "BlockQuote".
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum RoleType
{
    // Grouping Elements

    PART("Part"), ART("Art"), SECT("Sect"), DIV("Div"), BLOCKQUOTE("BlockQuote"),
    CAPTION("Caption"),

    // Block Elements

    P("P"), H("H"), H1("H1"), H2("H2"), H3("H3"), H4("H4"), H5("H5"), H6("H6"),

    // Table Elements

    TABLE("Table"), TH("TH"), TF("TF"), TB("TB"), TD("TD"), THC("THC"), THR("THR"),
    THB("THB"),

    // Inline Elements

    FIGURE("Figure"), SPAN("Span"), QUOTE("Quote"), NOTE("Note"), REFERENCE("Reference"),
    CODE("Code"), LINK("Link"),

    // Artifacts

    ANNOT("Annot"), ARTIFACT("Artifact"),

    // MTEXT-Spezifisch
    ASIDE("Aside"),

    TITLE("Title"), SUB("Sub"), 
    
    EM("Em"), STRONG("Strong"),
    
    ;

    private final String mRole;

    RoleType(String role)
    {
        mRole = role;
    }

    /**
     * Returns the stored name rather than the constant name, so RoleTypeConverter writes
     * "BlockQuote" and reads it back by upper-casing it to BLOCKQUOTE.
     */
    @Override
    public String toString()
    {
        return mRole;
    }
}
