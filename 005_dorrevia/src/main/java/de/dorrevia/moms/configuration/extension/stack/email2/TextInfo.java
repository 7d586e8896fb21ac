/*
 * Describes one text part of an email: its MIME sub type, a source type and source name for its
 * content, the mail event it belongs to, and a charset name. Every field is null until its setter
 * runs.
 */
package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A text part of the email with its MIME sub type.
 */
public class TextInfo extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private MimeTextSubType textSubtype;

	private SourceType sourceType;

	private String sourceName;

	private MailEventType eventType;

	/**
	 * The charset is stored by name as a string, and nothing here checks that it names a real
	 * charset.
	 */
	private String charsetName;

	public MimeTextSubType getTextSubtype()
	{
		return textSubtype;
	}

	public void setTextSubtype( MimeTextSubType textSubtype )
	{
		this.textSubtype = textSubtype;
	}

	public SourceType getSourceType()
	{
		return sourceType;
	}

	public void setSourceType( SourceType sourceType )
	{
		this.sourceType = sourceType;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName( String sourceName )
	{
		this.sourceName = sourceName;
	}

	public MailEventType getEventType()
	{
		return eventType;
	}

	public void setEventType( MailEventType eventType )
	{
		this.eventType = eventType;
	}

	public String getCharsetName()
	{
		return charsetName;
	}

	public void setCharsetName( String charsetName )
	{
		this.charsetName = charsetName;
	}

	/**
	 * The MIME sub type of a text part.
	 */
	public enum MimeTextSubType
	{
		/**
		 * Only plain and HTML parts exist; a part whose sub type was never set has null here.
		 */
		PLAIN_TEXT, HTML_TEXT
	}
}
