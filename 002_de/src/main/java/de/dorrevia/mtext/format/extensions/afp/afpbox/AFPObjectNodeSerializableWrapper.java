/*
 * Makes an AFPObjectNode tree Java-serializable by writing it as AFP structured-field bytes and
 * parsing those bytes back on read. The node field is transient, so writeObject and readObject
 * store it as a length-prefixed byte block after the default fields, and both methods must keep
 * the same order.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public
class AFPObjectNodeSerializableWrapper implements Serializable
    {
    private static final long serialVersionUID = 1L;

    /**
     * Skipped by default serialization and rebuilt in readObject, so after a round trip it holds a
     * newly parsed tree, not the original instance.
     */
    public transient AFPObjectNode mObject;

    public
    AFPObjectNodeSerializableWrapper(AFPObjectNode pObject)
        {
        mObject = pObject;
        }

    private
    void writeObject(ObjectOutputStream pOut)
            throws IOException
        {
        pOut.defaultWriteObject();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The writer is closed when this block ends, before baos.size() is read below.
        try(StructuredFieldWriter writer = new StructuredFieldWriter(baos))
            {
            AFPBoxDOMLayer.newProcessor(mObject, new TripletContext())
                    .processAll(new WriteSFHandler(writer));
            }
        // The int prefix lets readObject allocate an array of exactly the right size; a 120-byte
        // tree is written as 4 length bytes followed by 120 data bytes.
        pOut.writeInt(baos.size());
        baos.writeTo(pOut);
        }

    private
    void readObject(ObjectInputStream pIn)
            throws IOException, ClassNotFoundException
        {
        pIn.defaultReadObject();
        int length = pIn.readInt();
        byte[] bytes = new byte[length];
        pIn.readFully(bytes);
        try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes))
            {
            AFPObjectNode wrappedObject = AFPBoxDOMLayer.buildDOM(bais);
            // The parsed tree goes through extractChildObject, and the node it returns, not the
            // top of the parsed tree, is what mObject holds.
            mObject = AFPBoxDOMWrapperUtil.extractChildObject(wrappedObject);
            }
        }
    }
