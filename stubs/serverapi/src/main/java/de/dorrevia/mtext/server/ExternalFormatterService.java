/*
 * Stand-in: the document server's plug-in interface for formatters of other content types, which is
 * not in the code base. It holds just what the implementations here offer, so that they compile and
 * can be called as the server would call them.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.format.PrintJobContext;
import de.dorrevia.muser.api.MUser;
import de.dorrevia.muser.api.Participant;

import java.util.Date;

/**
 * Formats the contents it accepts in place of the server's own formatter.
 */
public interface ExternalFormatterService
{
	Formatter createFormatter(ContentCache contentCache, Participant participant, MUser muser,
			PrintJobContext jobContext, Date validAt) throws ConfigurationException;

	boolean accepts(Content content);

	void cleanup();
}
