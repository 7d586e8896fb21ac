package org.apache.fop.render.intermediate;

import javax.xml.transform.Source;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface ObjectSource extends Source {

    /** Returns the object (for example a barcode or a form field group) this source carries. */
    Object getObject();
}
