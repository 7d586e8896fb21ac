/*
 * Declares the single GWT message text reporting that a document defines no targets.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

public interface ServerMessages extends Messages
{
	@Key("noTargetDefined")
	@DefaultMessage("No targets defined in the document.")
	String noTargetDefined();
}
