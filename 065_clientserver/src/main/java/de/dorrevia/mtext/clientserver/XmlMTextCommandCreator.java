/*
 * Writes small XML command documents to an output stream, one per command, using the
 * XmlPrintWriter from the superclass. Each method writes the header, then a command element whose
 * attributes give the command name, component, an optional client id and the expected response
 * type.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.client.XmlCommandCreator;

import java.io.OutputStream;

/**
 * Helper for creating XML notification document for MText commands.
 */
public class XmlMTextCommandCreator extends XmlCommandCreator
{
    public void prepareGetMTextStatistics(OutputStream output, ComponentId componentId, String clientId)
    {
        XmlPrintWriter writer = createXmlPrintWriter(output);
        writer.header("UTF-8");
        writer.startTag("command");
        writer.attribute("name", "getmtextstatistics");

        // The clientid attribute is left out when no client id is given.
        if (clientId != null)
            writer.attribute("clientid", clientId);

        writer.attribute("component", componentId.toString());
        // Statistics asks for a DATA response, while the cache refresh below asks for NONE.
        writer.attribute("responsetype", String.valueOf(NotificationResponseType.DATA.getType()));
        writer.closeTag();
    }

    public void prepareRefreshPackHeaderCache(OutputStream output, ComponentId componentId, String clientId)
    {
        XmlPrintWriter writer = createXmlPrintWriter(output);
        writer.header("UTF-8");
        writer.startTag("command");
        writer.attribute("name", "refreshpackheadercache");
        writer.attribute("component", componentId.toString());

        // The client id is written only for the CLIENT component; for any other component it is
        // dropped even when one is passed.
        if (componentId.equals(ComponentId.CLIENT)) {
            writer.attribute("clientid", clientId);
        }

        writer.attribute("responsetype", String.valueOf(NotificationResponseType.NONE.getType()));
        writer.closeTag();
    }
}
