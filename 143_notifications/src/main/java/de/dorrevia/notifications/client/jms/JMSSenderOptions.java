/*
 * Supplies the context section path as root, then Notification, then Sender, for these sender
 * options.
 */
package de.dorrevia.notifications.client.jms;

public class JMSSenderOptions extends JMSCommunicationOptions
{
	public static final String SECTION_NFY = "Notification";
	
	public static final String SECTION_SENDER = "Sender";

	@Override
	protected String[] getContextSection(String rootSection)
	{
	    return new String[] { rootSection, SECTION_NFY, SECTION_SENDER };
	}
}
