/*
 * Adapts a StAX XMLStreamReader to the Input interface, exposing only element start and end
 * events. Every read passes through nextEvent, which collects each open element's character data
 * on a stack of builders so that getElementText can return the text of the element just closed.
 * hasNext and getElementText may read one event ahead and cache it, and next hands out that cached
 * event first. With source tracking on, comments are buffered and attached to the current
 * element's SourceTrack.Info, tagged by their position relative to its tags.
 */
package de.dorrevia.mtext.tonic.serialize.xml;

import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.SourceTrackingInput;
import de.dorrevia.mtext.tonic.serialize.XMLComment;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLStreamReaderInput implements Input, SourceTrackingInput
{
	// Fields =================================================================

	protected final XMLStreamReader mStreamReader;
	/**
	 * Event already read ahead by hasNext or getElementText; next returns and clears it so that no
	 * event is lost or read twice.
	 */
	private Event mNextEvent;
	/**
	 * One builder per open element, pushed at its start and popped at its end; text is appended
	 * only to the innermost open element.
	 */
	private final Stack<StringBuilder> mElementText = new Stack<>();
	/**
	 * Text of the most recently closed element, set when its end tag is read.
	 */
	private String mLastElementText;

	// Source tracking fields =================================================
	private SourceTrack.Info mSourceTrackingInfo;
	/**
	 * Comments read but not yet attached to an info; null while tracking is off, so no comments
	 * are collected.
	 */
	private List<XMLComment> mComments;
	private SourceTrack mSourceTrack;
	/**
	 * Infos of enclosing elements; the current one is pushed when a child starts and popped back
	 * when that child ends. Null while tracking is off.
	 */
	private Stack<SourceTrack.Info> mSourceTrackingInfos;

	// Constructors ===========================================================

	public XMLStreamReaderInput(XMLStreamReader streamReader)
	{
		mStreamReader = streamReader;
	}

	@Override
	public Event next() throws NoSuchElementException, SerializationException
	{
		try
		{
			if (mNextEvent != null)
			{
				Event result = mNextEvent;
				mNextEvent = null;
				return result;
			}

			int nextEventCode = nextEvent();
			// Skips text, comments and other events until an element boundary, so callers only
			// ever see starts and ends.
			while (nextEventCode != XMLStreamConstants.START_ELEMENT && nextEventCode != XMLStreamConstants.END_ELEMENT)
			{
				nextEventCode = nextEvent();
			}

			return needEventFromCode(nextEventCode);
		}
		catch (XMLStreamException e)
		{
			throw new SerializationException(e);
		}
	}

	private int nextEvent() throws XMLStreamException
	{
		int next = readNextEvent();
		if (next == XMLStreamConstants.START_ELEMENT)
		{
			mElementText.push(new StringBuilder());

			// Source tracking
			if (mSourceTrackingInfos != null)
			{
				// No info exists before the root element, so only infos of enclosing elements are
				// saved. The root's info stays current after the root ends and receives the
				// comments that trail the document.
				if (mSourceTrackingInfo != null)
					mSourceTrackingInfos.push(mSourceTrackingInfo);
				mSourceTrackingInfo = new SourceTrack.Info();
				// Comments read since the previous flush belong before this start tag.
				flushComments(SourceTrack.CommentsPosition.BEFORE_START_ELEMENT);
			}
		}
		else if (next == XMLStreamConstants.END_ELEMENT)
		{
			mLastElementText = mElementText.pop().toString();

			// Source tracking
			flushComments(SourceTrack.CommentsPosition.BEFORE_END_ELEMENT);
			if (mSourceTrackingInfos != null && !mSourceTrackingInfos.isEmpty())
				mSourceTrackingInfo = mSourceTrackingInfos.pop();
		}

		// Source tracking
		else if (mComments != null && next == XMLStreamConstants.COMMENT)
		{
			// Records whether the comment stands on its own indented line: true when the open
			// element's text ends with a newline followed only by spaces, or when no element is
			// open. Example: the text "x\n  " gives true, while "x", or an empty text right after
			// the start tag, has no newline and gives false.
			boolean endsWithIndent = true;
			if (!mElementText.isEmpty())
			{
				StringBuilder elementText = mElementText.peek();
				int nextLineCharIndex = elementText.lastIndexOf("\n");
				if (nextLineCharIndex != -1)
				{
					for (int i = nextLineCharIndex + 1; i < elementText.length(); i++)
					{
						char ch = elementText.charAt(i);
						if (ch != ' ' && ch != '\n')
						{
							endsWithIndent = false;
							break;
						}
					}
				}
				else
				{
					endsWithIndent = false;
				}
			}
			mComments.add(new XMLComment(mStreamReader.getText(), endsWithIndent));
		}
		else if (next == XMLStreamConstants.CHARACTERS || next == XMLStreamConstants.CDATA)
		{
			String text = mStreamReader.getText();
			if (!mElementText.isEmpty())
				mElementText.peek().append(text);
			// Whitespace-only text is layout and leaves pending comments waiting; real content
			// marks them as coming after the start tag.
			if (!text.trim().isEmpty())
				flushComments(SourceTrack.CommentsPosition.AFTER_START_ELEMENT);
			return next;
		}
		else if (next == XMLStreamConstants.END_DOCUMENT)
			flushComments(SourceTrack.CommentsPosition.AFTER_END_ELEMENT);
		return next;
	}

	protected int readNextEvent() throws XMLStreamException
	{
		return mStreamReader.next();
	}

	private void flushComments(SourceTrack.CommentsPosition position)
	{
		// Does nothing while tracking is off or before the first element has an info; in the
		// latter case pending comments stay buffered.
		if (mComments != null && mSourceTrackingInfo != null)
		{
			List<XMLComment> target = mSourceTrackingInfo.getCommentsForPosition(position);
			target.addAll(mComments);
			mComments.clear();
		}
	}

	private Event eventFromCode(int eventCode)
	{
		switch (eventCode)
		{
			case XMLStreamConstants.START_ELEMENT:
				return Event.START_ELEMENT;
			case XMLStreamConstants.END_ELEMENT:
				return Event.END_ELEMENT;
		}

		return null;
	}

	private Event needEventFromCode(int eventCode) throws SerializationException
	{
		Event result = eventFromCode(eventCode);
		if (result == null)
			throw new SerializationException("Unknown XML event code: " + eventCode);

		return result;
	}

	@Override
	public boolean hasNext() throws SerializationException
	{
		if (mNextEvent != null)
			return true;

		try
		{
			// Consumes events until one is an element start or end and caches it for next;
			// reaching the end of the stream this way returns false.
			while (mStreamReader.hasNext())
			{
				int nextEventCode = nextEvent();
				mNextEvent = eventFromCode(nextEventCode);

				if (mNextEvent != null)
					return true;
			}
		}
		catch (XMLStreamException | IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}

		return false;
	}

	@Override
	public Event getEventType()
	{
		return eventFromCode(mStreamReader.getEventType());
	}

	@Override
	public String getAttributeValue(String name) throws SerializationException
	{
		try
		{
			return mStreamReader.getAttributeValue(null, name);
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public String getElementName() throws SerializationException
	{
		try
		{
			return mStreamReader.getLocalName();
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public String getElementText() throws SerializationException
	{
		// Reads on until the next element boundary; text events in between are collected by
		// nextEvent, and the boundary is cached so that next still returns it.
		if (getEventType() == Event.START_ELEMENT)
		{
			try
			{
				int nextEventCode = nextEvent();
				while (nextEventCode != XMLStreamConstants.START_ELEMENT
						&& nextEventCode != XMLStreamConstants.END_ELEMENT)
				{
					nextEventCode = nextEvent();
				}
				mNextEvent = eventFromCode(nextEventCode);
			}
			catch (XMLStreamException | IllegalArgumentException e)
			{
				throw new SerializationException(e.getMessage(), e);
			}
		}

		// The reader is on an end tag only if no child element started first; mLastElementText
		// then holds that element's collected text.
		if (getEventType() == Event.END_ELEMENT && mLastElementText != null)
		{
			return mLastElementText;
		}
		throw new SerializationException("An element content expected but found a sub-element start instead.");
	}

	@Override
	public int getAttributeCount() throws SerializationException
	{
		try
		{
			return mStreamReader.getAttributeCount();
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public String getAttributeName(int index) throws SerializationException
	{
		try
		{
			return mStreamReader.getAttributeLocalName(index);
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public String getNamespace() throws SerializationException
	{
		try
		{
			return mStreamReader.getNamespaceURI();
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public String getAttributeValue(int index) throws SerializationException
	{
		try
		{
			return mStreamReader.getAttributeValue(index);
		}
		catch (IllegalStateException e)
		{
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public InputLocation getLocation()
	{
		Location location = mStreamReader.getLocation();
		return location == null ? InputLocation.UNKWNON
				: new InputLocation(location.getLineNumber(), location.getColumnNumber(), location.getCharacterOffset(),
						location.getPublicId(), location.getSystemId());
	}

	@Override
	public void enableSourceTracking(SourceTrack sourceTrack)
	{
		mSourceTrack = sourceTrack;
		// Resets state so that a new tracking run starts with no current info and an empty comment
		// buffer.
		mSourceTrackingInfos = new Stack<>();
		mSourceTrackingInfo = null;
		mComments = new ArrayList<>();
	}

	@Override
	public void disableSourceTracking()
	{
		mSourceTrack = null;
		mSourceTrackingInfos = null;
		mSourceTrackingInfo = null;
		mComments = null;
	}

	@Override
	public SourceTrack getSourceTrack()
	{
		return mSourceTrack;
	}

	@Override
	public SourceTrack.Info getCurrentSourceTrackingInfo()
	{
		return mSourceTrackingInfo;
	}
}
