package org.apache.fop.pdf.vt.data;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface IKeyValueRetrieve {

    /**
     * Returns the value of the named key (document metadata for variable data output).
     *
     * @param name the key name
     * @return the value, or null if the key is unknown
     */
    String getValue(String name);
}
