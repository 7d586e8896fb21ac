/*
 * Turns the two MText-specific notification commands, pack statistics and refreshing the pack
 * header cache, into XML command documents written to a caller's stream. Both methods write a
 * UTF-8 header and one "command" element whose attributes carry the command name, the target
 * component, an optional client id and the response type the server should send back.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.client.XmlCommandCreator;

import java.io.OutputStream;

/**
 * This class is responsible for building XML commands to exchange them
 * with the server. It overrides basic functionality for special mtext commands.
 * 
 * @see de.dorrevia.notifications.client.XmlCommandCreator
 */
public class XmlMTextCommandCreator extends XmlCommandCreator
{
  /**
   * Asks for statistics data, so the response type is DATA; a null clientId simply omits the
   * clientid attribute.
   */
  public void prepareGetMTextStatistics(OutputStream stream, ComponentId component,
    String clientId)
  {
    XmlPrintWriter pw = createXmlPrintWriter(stream);
    pw.header("UTF-8");
    pw.startTag("command");
    pw.attribute("name", "getmtextstatistics");
    if (clientId != null)
      pw.attribute("clientid", clientId);
    pw.attribute("component", component.toString());
    pw.attribute("responsetype", String.valueOf(NotificationResponseType.DATA.getType()));
    pw.closeTag();
  }
  
  public void prepareRefreshPackHeaderCache(OutputStream stream, ComponentId component,
    String clientId)
  {
    XmlPrintWriter pw = createXmlPrintWriter(stream);
    pw.header("UTF-8");
    pw.startTag("command");
    pw.attribute("name", "refreshpackheadercache");
    pw.attribute("component", component.toString());
    // The client id is written only when the command targets the CLIENT component; for other
    // components it is not written at all.
    if (component.equals(ComponentId.CLIENT))
      pw.attribute("clientid", clientId);
    // NONE tells the server that no response is expected for a cache refresh.
    pw.attribute("responsetype", String.valueOf(NotificationResponseType.NONE.getType()));
    pw.closeTag();  
  }
  
}
