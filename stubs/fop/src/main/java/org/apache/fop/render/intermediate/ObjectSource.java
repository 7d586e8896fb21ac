package org.apache.fop.render.intermediate;

import javax.xml.transform.Source;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public class ObjectSource implements Source {

    private final Object mObject;

    private String mSystemId;

    /**
     * @param object the object (for example a barcode or a form field group) this source carries
     */
    public ObjectSource(Object object) {
        mObject = object;
    }

    /** Returns the object this source carries. */
    public Object getObject() {
        return mObject;
    }

    @Override
    public void setSystemId(String systemId) {
        mSystemId = systemId;
    }

    @Override
    public String getSystemId() {
        return mSystemId;
    }
}
