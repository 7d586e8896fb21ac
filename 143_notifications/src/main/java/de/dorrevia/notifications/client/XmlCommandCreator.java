package de.dorrevia.notifications.client;

import de.dorrevia.mtext.util.misc.XmlPrintWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Can be used by a {@link Sender} to create the content of a command sent via
 * {@link Sender#sendCommand(String, String, de.dorrevia.notifications.api.NotificationResponseType, byte[])}
 * in XML format.
 */
public class XmlCommandCreator {
    
    protected static final String XML_ENCODING = "UTF-8"; //$NON-NLS-1$

    /**
     * Creates the XML print writer to be used for the serialization.
     * 
     * @param output
     */
    protected XmlPrintWriter createXmlPrintWriter(OutputStream output) {
        Writer xml = null;
        try {
            xml = new OutputStreamWriter(output, XML_ENCODING);
        }
        catch (UnsupportedEncodingException e) {
        }

        return new XmlPrintWriter(new PrintWriter(xml, true)); 
    }
    
}
