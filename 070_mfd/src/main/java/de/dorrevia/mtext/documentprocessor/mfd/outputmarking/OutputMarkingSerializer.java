/*
 * Writes an output-marking object as SAX events in the marking namespace, in the order that the
 * content handler expects when reading it back. The operation element wraps, in turn, a metadata
 * element whose settings are attributes, the page location written by the shared location
 * serializer, and an input-data element holding the line bytes as Base64 text. Namespace handling
 * and element writing come from the generic base serializer.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.GenericSerializer;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationSerializer;
import de.dorrevia.mtext.util.Base64;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OutputMarkingSerializer extends GenericSerializer
{

    public OutputMarkingSerializer()
    {
        super(OutputMarkingXMLConst.NS);
    }

    public void serialize(OutputMarkingObj outputMarkingObj, ContentHandler handler) throws SAXException
    {
        OutputMarkingOperation operation = outputMarkingObj.getOperation();

        // The marking namespace is bound as the default namespace for the operation, and the
        // mapping is closed again after the element ends.
        handler.startPrefixMapping("", OutputMarkingXMLConst.NS);
        startElement(handler, OutputMarkingXMLConst.OUTPUT_MARKING_OPERATION);

        OutputMarkingMetadata metadata = operation.getMetadata();
        // Metadata has to be written before location and input data, because reading it back
        // replaces the operation's metadata object.
        serializeOutputMarkingMetadata(handler, metadata);

        // The location elements use the same namespace, so the content handler sends them to its
        // location handler.
        new PageOperationLocationSerializer(mMainNamespace).serialize(handler, operation.getLocation());

        startElement(handler, OutputMarkingXMLConst.INPUT_DATA);
        // The bytes are written as one Base64 text chunk; the reader joins chunks before decoding.
        String inputData = Base64.encode(operation.getInputData());
        characters(handler, inputData);
        endElement(handler, OutputMarkingXMLConst.INPUT_DATA);

        endElement(handler, OutputMarkingXMLConst.OUTPUT_MARKING_OPERATION);
        handler.endPrefixMapping("");
    }

    /**
     * All settings go on one empty element. The four base values are always written, while the
     * duplicate settings appear only when they are set, which matches the null checks made when
     * reading.
     */
    private void serializeOutputMarkingMetadata(ContentHandler handler, OutputMarkingMetadata metadata) throws SAXException
    {
        AttributesImpl atts = new AttributesImpl();
        addAttribute(atts, OutputMarkingXMLConst.LINE_DISTANCE, Integer.toString(metadata.getLineDistance()));
        addAttribute(atts, OutputMarkingXMLConst.LINE_LENGTH, Integer.toString(metadata.getLineLength()));
        addAttribute(atts, OutputMarkingXMLConst.LINE_THICKNESS, Integer.toString(metadata.getLineThickness()));
        addAttribute(atts, OutputMarkingXMLConst.INVERT, Boolean.toString(metadata.getInvert()));
        if(metadata.getDuplicate() != null){
            addAttribute(atts, OutputMarkingXMLConst.DUPLICATE, Boolean.toString(metadata.getDuplicate()));
        }
        if(metadata.getDuplicateInvert() != null){
            addAttribute(atts, OutputMarkingXMLConst.DUPLICATE_INVERT, Boolean.toString(metadata.getDuplicateInvert()));
        }
        if(metadata.getDuplicateShiftX() != null){
            addAttribute(atts, OutputMarkingXMLConst.DUPLICATE_SHIFT_X, Integer.toString(metadata.getDuplicateShiftX()));
        }
        if(metadata.getDuplicateShiftY() != null){
            addAttribute(atts, OutputMarkingXMLConst.DUPLICATE_SHIFT_Y, Integer.toString(metadata.getDuplicateShiftY()));
        }

        startElement(handler, OutputMarkingXMLConst.OUTPUT_MARKING_METADATA, atts);
        endElement(handler, OutputMarkingXMLConst.OUTPUT_MARKING_METADATA);
    }

}
