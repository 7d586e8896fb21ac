package de.dorrevia.mtext.fop.render.ps.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.xmlgraphics.xmp.Metadata;
import org.apache.xmlgraphics.xmp.XMPSerializer;
import org.xml.sax.SAXException;

/**
 * Use a XMP object to output the XMP Metadata in a Postscript document.
 */
public class PSMetadata {
    /**
     * Defines the comment added to the output Postscript file to indicate where
     * the XMP block is located.
     */
    public static final String XMP_MARKER_COMMENT = "%ADO_ContainsXMP: ";

    /** Output the XMP block near the beginning of the document. */
    public static final String MAIN_FIRST_XMP_LOCATION = "MainFirst";
    /** Output the XMP block near the end of the document. */
    public static final String MAIN_LAST_XMP_LOCATION = "MainLast";
    /** Do not output the XMP block. */
    public static final String NO_MAIN_XMP_LOCATION = "NoMain";


    /** Holds the metadata object serialized in the PostScript stream. */
    private Metadata xmpMetadata;

    /**
     * Indicates whether an XMP packet for writable (false) or read-only (true)
     * metadata is to be written.
     */
    private boolean readOnly = true;

    /**
     * Create the PostScript metadata creator for a given metadata object
     * @param xmp the metadata to serialize.
     * @param readOnly true if the metadata should be indicated as read-only.
     */
    public PSMetadata(Metadata xmp, boolean readOnly) {
        // The same metadata object is kept, not a copy, so later changes to it show up in the
        // serialized packet.
        this.xmpMetadata = xmp;
        this.readOnly = readOnly;
    }

    /**
     * Return the comment placed into the PostScript file to indicate where the
     * XMP will be located.
     * @param xmpLocation the location to place the XMP ("MainFirst",
     * "MainLast", or "NoMain")
     * @return the comment
     */
    public static String getXmpComment(String xmpLocation) {
        // The location is appended as given and not checked against the three constants.
        return XMP_MARKER_COMMENT + xmpLocation;
    }

    /**
     * Return the metadata hold by this object.
     * @return the metadata hold by this object
     */
    public Metadata getMetadata() {
        return this.xmpMetadata;
    }

    /**
     * Serialize the XMP stream contents as is directly into the PostScript
     * stream.
     * @param out the OutputStream to write to
     * @throws IOException in case of an I/O error
     */
    protected void outputRawStreamData(OutputStream out) throws IOException {
        try {
            // The readOnly flag decides whether the serializer marks the packet as read-only or
            // writable.
            XMPSerializer.writeXMPPacket(this.xmpMetadata, out, this.readOnly);
        } catch (TransformerConfigurationException tce) {
            // Transformer set-up and SAX errors are wrapped into IOException with the cause kept,
            // so callers only have to handle IOException.
            IOException ioex = new IOException("Error setting up Transformer for"
                    + " XMP stream serialization: " + tce.getMessage());
            ioex.initCause(tce);
            throw ioex;
        } catch (SAXException saxe) {
            IOException ioex = new IOException("Error while serializing XMP stream: "
                    + saxe.getMessage());
            ioex.initCause(saxe);
            throw ioex;
        }
    }

    /**
     * get the metadata as string
     * @return the serialized metadata
     * @throws IOException in case of a serialization error
     */
    public String getMetadataAsString() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        outputRawStreamData(stream);
        // ISO-8859-1 maps every byte to exactly one char (0-255), so the serialized bytes come
        // through decoding unchanged.
        return stream.toString("ISO-8859-1");
    }

    /**
     * get the header for the pdfmarks
     * @return the header
     */
    public String getHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append("/currentdistillerparams where\n");
        // Without distiller params, or with CoreDistVersion below 5000, the metadata stream is
        // read and thrown away (flushfile cleartomark); otherwise it is stored through pdfmark.
        sb.append("{pop currentdistillerparams /CoreDistVersion get 5000 lt} {true} ifelse\n");
        sb.append("{ userdict /AI11_PDFMark5 /cleartomark load put\n");
        sb.append("userdict /AI11_ReadMetadata_PDFMark5 {flushfile cleartomark } bind put}\n");
        sb.append("{ userdict /AI11_PDFMark5 /pdfmark load put\n");
        sb.append("userdict /AI11_ReadMetadata_PDFMark5 {/PUT pdfmark} bind put } ifelse\n");
        sb.append("[/NamespacePush AI11_PDFMark5\n");
        sb.append("[/_objdef {ai_metadata_stream_123} /type /stream /OBJ AI11_PDFMark5\n");
        sb.append("[{ai_metadata_stream_123}\n");
        // SubFileDecode with count 0 reads the current file up to this marker string. The first
        // footer line must match it exactly, or the filter reads on past the packet.
        sb.append("currentfile 0 (%  &&end XMP packet marker&&)\n");
        sb.append("/SubFileDecode filter AI11_ReadMetadata_PDFMark5\n");
        return sb.toString();
    }

    /**
     * get the footer for the pdfmarks
     * @return the footer
     */
    public String getFooter() {
        StringBuffer sb = new StringBuffer();
        sb.append("%  &&end XMP packet marker&&\n");
        sb.append("[{ai_metadata_stream_123} <</Type /Metadata /Subtype /XML>> /PUT AI11_PDFMark5\n");
        sb.append("[{Catalog} {ai_metadata_stream_123} /Metadata AI11_PDFMark5\n");
        sb.append("[/NamespacePop AI11_PDFMark5\n");
        return sb.toString();
    }


    /**
     * get the complete xmp data to output
     */
    public String getCompleteXmpData() throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append(getHeader());
        // The order is required: the packet bytes must sit between the filter set-up in the header
        // and the end marker in the footer.
        sb.append(getMetadataAsString());
        sb.append(getFooter());
        return sb.toString();
    }

}
