package org.apache.fop.afp.modca;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the MO:DCA Form Map (Begin/End Form Map), which holds the medium maps and other objects that
 * control how the pages are placed on the media.
 */
public class FormMap extends AbstractNamedAFPObject {

    private List/*<AbstractAFPObject>*/ objects = null;

    /**
     * Main constructor
     *
     * @param name the name of this form map
     */
    public FormMap(String name) {
        super(name);
    }

    /**
     * Returns the objects contained within this form map
     *
     * @return the objects contained within this form map
     */
    public List/*<AbstractAFPObject>*/ getObjects() {
        if (objects == null) {
            objects = new java.util.ArrayList();
        }
        return objects;
    }

    /**
     * Adds an object (a medium map, an included resource …) to this form map
     *
     * @param object the object to add
     */
    public void addObject(AbstractAFPObject object) {
        getObjects().add(object);
    }

    /** {@inheritDoc} */
    protected void writeStart(OutputStream os) throws IOException {
        byte[] data = new byte[17];
        copySF(data, Type.BEGIN, Category.FORM_MAP);
        os.write(data);
    }

    /** {@inheritDoc} */
    protected void writeContent(OutputStream os) throws IOException {
        super.writeContent(os);
        writeObjects(objects, os);
    }

    /** {@inheritDoc} */
    protected void writeEnd(OutputStream os) throws IOException {
        byte[] data = new byte[17];
        copySF(data, Type.END, Category.FORM_MAP);
        os.write(data);
    }
}
