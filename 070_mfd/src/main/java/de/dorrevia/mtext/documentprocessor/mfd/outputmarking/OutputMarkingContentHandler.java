/*
 * Rebuilds an output-marking operation from the SAX events of its XML form in the marking
 * namespace. Parsing relies on the element order that the serializer writes. The operation element
 * creates the object, and the metadata element fills in the line geometry and the duplicate
 * settings. Any other namespaced element besides input data goes to the location handler, and
 * Base64 text inside input data becomes the line bytes. When the operation element closes, the
 * listener, if one is set, gets the finished object.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationContentHandler;
import de.dorrevia.mtext.util.Base64;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives custom operation extensions and creates output marking operations.
 */
public class OutputMarkingContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource
{
    /** Object built listener for notification. */
    private ContentHandlerFactory.ObjectBuiltListener mListener;
    /** The object to return. */
    private OutputMarkingObj mObj;
    /** The input data. */
    private StringBuilder mInputData;
    /** Page operation location handler. */
    private final PageOperationLocationContentHandler mPageOperationLocationContentHandler;

    /**
     * Creates a new instance.
     */
    public OutputMarkingContentHandler()
    {
        // One location handler lives as long as this handler does, so location elements seen
        // during one operation add up in the same location object.
        mPageOperationLocationContentHandler = new PageOperationLocationContentHandler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // only collected while inside an input-data element
        if (mInputData != null) {
            mInputData.append(ch, start, length);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        // Elements outside the marking namespace are ignored altogether.
        if (OutputMarkingXMLConst.NS.equals(uri))
        {
            if (localName.equals(OutputMarkingXMLConst.OUTPUT_MARKING_OPERATION))
            {
                OutputMarkingOperation operation = new OutputMarkingOperation();
                // Every later branch writes into this object, so the operation element must come
                // before its metadata, location and input-data children.
                mObj = new OutputMarkingObj(operation);
            }
            else if (localName.equals(OutputMarkingXMLConst.OUTPUT_MARKING_METADATA))
            {
                OutputMarkingMetadata metadata = new OutputMarkingMetadata();
                mObj.getOperation().setMetadata(metadata);
                // The three line measures and invert are required; a missing or non-numeric value
                // makes parseInt throw. Boolean.parseBoolean treats anything but "true" as false.
                metadata.setLineDistance(Integer.parseInt(atts.getValue(OutputMarkingXMLConst.LINE_DISTANCE)));
                metadata.setLineLength(Integer.parseInt(atts.getValue(OutputMarkingXMLConst.LINE_LENGTH)));
                metadata.setLineThickness(Integer.parseInt(atts.getValue(OutputMarkingXMLConst.LINE_THICKNESS)));
                metadata.setInvert(Boolean.parseBoolean(atts.getValue(OutputMarkingXMLConst.INVERT)));
                // The duplicate attributes are optional; when one is absent the metadata keeps its
                // default, which the painter reads as null.
                if(atts.getValue(OutputMarkingXMLConst.DUPLICATE) != null){
                    metadata.setDuplicate(Boolean.parseBoolean(atts.getValue(OutputMarkingXMLConst.DUPLICATE)));
                }
                if(atts.getValue(OutputMarkingXMLConst.DUPLICATE_INVERT) != null){
                    metadata.setDuplicateInvert(Boolean.parseBoolean(atts.getValue(OutputMarkingXMLConst.DUPLICATE_INVERT)));
                }
                if(atts.getValue(OutputMarkingXMLConst.DUPLICATE_SHIFT_X) != null){
                    metadata.setDuplicateShiftX(Integer.parseInt(atts.getValue(OutputMarkingXMLConst.DUPLICATE_SHIFT_X)));
                }
                if(atts.getValue(OutputMarkingXMLConst.DUPLICATE_SHIFT_Y) != null){
                    metadata.setDuplicateShiftY(Integer.parseInt(atts.getValue(OutputMarkingXMLConst.DUPLICATE_SHIFT_Y)));
                }
            }
            else if (localName.equals(OutputMarkingXMLConst.INPUT_DATA))
            {
                // Starts a fresh buffer, so characters only collects text while inside input data.
                mInputData = new StringBuilder();
            }
            else
            {
                // Every other element in the namespace counts as part of the location; the
                // location is set again after each one, so the operation always holds the latest
                // state.
                mPageOperationLocationContentHandler.startElement(uri, localName, name, atts);
                mObj.getOperation().setLocation(mPageOperationLocationContentHandler.getPageOperationLocation());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if (OutputMarkingXMLConst.NS.equals(uri))
        {
            if (localName.equals(OutputMarkingXMLConst.INPUT_DATA))
            {
                // Decodes all text gathered between the input-data tags, which SAX may have
                // delivered in several chunks.
                mObj.getOperation().setInputData(
                        Base64.decode(mInputData.toString()));
                // Clears the buffer, so later text is no longer collected.
                mInputData = null;
            }
            else if (localName.equals(OutputMarkingXMLConst.OUTPUT_MARKING_OPERATION) && mListener != null)
            {
                // Only the end of the operation element counts as completion; without a listener,
                // the result is only available through getObject.
                mListener.notifyObjectBuilt(mObj);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object getObject()
    {
        return mObj;
    }

    /** {@inheritDoc} */
    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
    {
        mListener = listener;
    }
}
