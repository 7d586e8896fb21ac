/*
 * Finds the character offset in an editor document at which the XML of a selected object begins.
 * getObjectSourceLocation serializes the root through this pretty-printing writer. Meanwhile a
 * temporary serializer factory, registered for the selected object's class, records the output
 * length when that exact object is serialized. Line feeds and indentation written after that keep
 * moving the mark until the next start element, and each finished line is compared with the
 * document at the same offset. If any line differs, both texts are split into tokens and diffed,
 * and the mark is shifted by the length differences of changed tokens before it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

class PositionTracker extends PrettyPrintXMLStreamWriter
{
	/**
	 * Kinds of text run the tokenizer tracks; NONE only marks the state before the first
	 * character.
	 */
	private enum Token 
	{
		NONE, BLANK, CHARS, TAG, TAG_END, EOL
	}

	/**
	 * Range comparator whose ranges are tokens of a text, so the diff can turn token indexes back
	 * into character offsets and lengths.
	 */
	public static interface ITokenComparator extends IRangeComparator
	{
		public int getTokenStart(int position);
		public int getTokenLength(int position);
		public String extractToken(int i);
	}
	
	/**
	 * Splits XML text wherever the run kind changes, so a whole tag including its closing '>' is
	 * one token. For "<a> b" the starts are 0, 3 and 4, giving the tokens "<a>", " " and "b".
	 */
	public static class XMLTokenComparator extends AbstractLineComparator
	{
		private final CharSequence mContent;
		private final int[] mTokens;
		
		public XMLTokenComparator(CharSequence content)
		{
			mContent = content;
			ArrayList<Integer> tokens = new ArrayList<Integer>();
			tokens.add(0);
			Token current = Token.NONE;
			for (int i = 0; i < content.length(); i++)
			{
				char c = content.charAt(i);
				// Inside a tag every character up to '>' is skipped, so spaces and line breaks
				// within a tag never split it.
				if (current == Token.TAG)
				{
					if (c == '>')
						current = Token.TAG_END;
					continue;
				}
				Token next = Token.CHARS;
				switch (c)
				{
				case '\n':
				case '\r':
					next = Token.EOL;
					break;
				case ' ':
					if (current != Token.TAG)
						next = Token.BLANK;
					break;
				case '<':
					next = Token.TAG;
					break;
				default:
					if (current == Token.TAG)
						next = Token.TAG;
					else
						next = Token.CHARS;
						break;
				}
				// The first character never adds a boundary, because offset 0 is already stored.
				if (current != Token.NONE)
				{
					if (next != current)
					{
						tokens.add(i);
					}
				}
				current = next;
			}
			mTokens = new int[tokens.size()];
			for (int i = 0; i < tokens.size(); i++)
				mTokens[i] = tokens.get(i);				
		}

		/**
		 * Empty content still yields one range, the empty token starting at 0.
		 */
		public int getRangeCount()
		{
			return mTokens.length;
		}

		public String extractToken(int index)
		{
			int start = getTokenStart(index);
			int end = getTokenStart(index + 1);
			return mContent.subSequence(start, end).toString();
		}
		
		public int getTokenStart(int index)
		{
			// An index past the last stored start maps to the content length, so the last token
			// runs to the end of the text.
			return index < mTokens.length ? mTokens[index] : mContent.length();
		}
		
		public int getTokenLength(int index)
		{
			return getTokenStart(index + 1) - getTokenStart(index);
		}
	}

	private static abstract class AbstractLineComparator implements ITokenComparator
	{

		/**
		 * Lengths are compared first so the substrings are only built when they can match; a
		 * comparator of any other type never matches.
		 */
		public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex)
		{
			if (!((other instanceof ITokenComparator)))
			{
				return false;
			}
			final int tlen = getTokenLength(thisIndex);
			final int olen = ((ITokenComparator) other).getTokenLength(otherIndex);
			if (tlen == olen)
			{
				String thisLine = extractToken(thisIndex);
				String otherLine = ((ITokenComparator) other).extractToken(otherIndex);
				return thisLine.equals(otherLine);
			}
			return false;
		}

		/**
		 * Never skips, so the diff always compares the full token lists.
		 */
		public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
		{
			return false;
		}
	}
	
	/**
	 * While open, this factory replaces the registered factory for the selected object's class.
	 * close puts the previous factory back, so it must be used in try-with-resources or the
	 * registry keeps pointing at this tracker.
	 */
	private static class SerializerFactoryDelegate implements AbstractSerializer.SerializerFactory, Closeable
	{
		private final PositionTracker mPositionTracker;
		private final AbstractSerializer.SerializerFactory mDelegate;
		private final Object mSelected;

		public SerializerFactoryDelegate(PositionTracker positionTracker, Object selected)
		{
			mPositionTracker = positionTracker;
			mSelected = selected;
			mDelegate = SerializerRegistry.getInstance().getSerializerFactory(mSelected.getClass());
			SerializerRegistry.getInstance().registerSerializerFactory(mSelected.getClass(), this);
		}
		
		@Override
		public Serializer createSerializer()
		{
			return new SerializerDelegate(mPositionTracker, mDelegate.createSerializer(), mSelected);
		}

		@Override
		public void close() throws IOException
		{
			SerializerRegistry.getInstance().registerSerializerFactory(mSelected.getClass(), mDelegate);
		}
		
	}
	
	private static class SerializerDelegate implements Serializer
	{
		private final PositionTracker mPositionTracker;
		private final Serializer mDelegate;
		private final Object mSelected;
		
		public SerializerDelegate(PositionTracker positionTracker, Serializer delegate, Object selected)
		{
			mPositionTracker = positionTracker;
			mDelegate = delegate;
			mSelected = selected;
		}

		@Override
		public void serialize(Object value, Output output, SerializerContext context) throws SerializationException
		{
			// Identity comparison: only the selected instance marks the location, and an equal but
			// different object does not.
			if (value == mSelected)
				mPositionTracker.storeLocation();
			mDelegate.serialize(value, output, context);
		}
		
	}
	
	private final IDocument mDocument;
	private final XMLStreamWriter mStreamWriter;
	private final StringWriter mTarget;
	/**
	 * Offset in the generated buffer where the current line starts; it is also read as a document
	 * offset, which only lines up while every earlier line matched.
	 */
	private int mLineStart;
	/**
	 * Character offset of the selected object's start in the generated text.
	 */
	private int mFoundLocation;
	/**
	 * True from storeLocation until the next start element; while set, whitespace written is added
	 * to the found location.
	 */
	private boolean mTracking;
	private boolean mDocumentDifferent;
	/**
	 * Index of the current generated line, used to look up the document's delimiter for it.
	 */
	private int mLineCounter = 0;
	private int mLastIndent = 0;
	
	PositionTracker(XMLStreamWriter delegate, IDocument document, StringWriter target)
	{
		super(delegate);
		mDocument = document;
		mStreamWriter = delegate;
		mTarget = target;
	}
	
	public int getFoundLocation()
	{
		return mFoundLocation;
	}
	
	public boolean isDocumentDifferent()
	{
		return mDocumentDifferent;
	}

	@Override
	protected void lineFeed() throws XMLStreamException
	{
		// Once one line differs, later lines are not compared, since their offsets no longer match
		// the document.
		if (!mDocumentDifferent)
		{
			String generatedLine = mTarget.getBuffer().substring(mLineStart);
			try
			{
				String originalLine = mDocument.get(mLineStart, generatedLine.length());
				if (!generatedLine.equals(originalLine))
				{
					mDocumentDifferent = true;	
				}
			} catch (BadLocationException e)
			{
				mDocumentDifferent = true;
			}
		}
		// Use the document's own line delimiter where it has one for this line
		try
		{
			String delim = mDocument.getLineDelimiter(mLineCounter);
			if (delim == null)
				throw new BadLocationException();
			mStreamWriter.writeCharacters(delim);
			// Writing the same delimiter the document uses keeps lengths equal, e.g. a CRLF line
			// stays two characters in both texts.
			if (mTracking)
				mFoundLocation += delim.length();
		} catch (BadLocationException e)
		{
			// The document has no such line or no delimiter on it, so the default line feed is used and the tracked
			// location jumps to the buffer end.
			super.lineFeed();
			if (mTracking)
				mFoundLocation = mTarget.getBuffer().length();
		}
		mLineStart = mTarget.getBuffer().length(); 
		mLineCounter++;
	}
	
	@Override
	protected void indent(int count) throws XMLStreamException
	{
		super.indent(count);
		// One extra character is counted when the indentation grows
		if (mTracking)
		{
			mFoundLocation += count;
			if (count > mLastIndent)
				mFoundLocation++;
		}
		mLastIndent = count;
	}
	
	@Override
	protected void startElement() throws XMLStreamException
	{
		// Tracking is cleared only after the superclass returns, so any line feed or indent it
		// writes still moves the location.
		super.startElement();
		// Must stop tracking for next element
		mTracking = false;
	}

	void storeLocation()
	{
		mFoundLocation = mTarget.getBuffer().length();
		mTracking = true;
	}
	
	/**
	 * Returns 0 when the root is the selected object, when the root is null and when serialization
	 * fails, so a 0 alone does not tell these cases apart.
	 */
	public static int getObjectSourceLocation(Object root, Object selected, SourceTrack sourceTrack, IDocument document)
	{
		if (root instanceof PartRef)
			root = ((PartRef)root).getPart();
		if (root == selected)
			return 0;
		if (root == null)
			return 0;
		try
		{
			StringWriter out = new StringWriter();
			XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			PositionTracker positionTracker = new PositionTracker(streamWriter, document, out);
			int result = 0;
			try (SerializerFactoryDelegate factory = new SerializerFactoryDelegate(positionTracker, selected))
			{
				XMLStreamWriterOutput output = new XMLStreamWriterOutput(positionTracker);
				output.enableSourceTracking(sourceTrack);
				Writer writer = new Writer();
				writer.write(root, output, new SerializerContext());
				// Closing the writers first makes sure the buffer holds all output before it is
				// diffed.
				streamWriter.close();
				out.close();
				result = positionTracker.getFoundLocation();
				// If the document is different from the content we generated, we need to correct the found position based
				// on a diff
				if (positionTracker.isDocumentDifferent())
				{
					// The document is the left side and the generated text the right, so token
					// lengths are added for the document and subtracted for the generated text.
					XMLTokenComparator left = new XMLTokenComparator(new StringBuffer(document.get()));
					XMLTokenComparator right = new XMLTokenComparator(out.getBuffer());
					
					RangeDifference[] differences = RangeDifferencer.findDifferences(left, right);					
					for (RangeDifference d : differences)
					{
						// Differences are ordered, so once one starts after the mark no later one
						// can affect it.
						if (right.getTokenStart(d.rightStart()) > positionTracker.getFoundLocation())
							break;
						
						// Walks the changed tokens pairwise. If a document token of 5 characters
						// replaced a generated token of 3 before the mark, the result grows by 2.
						// A document-only token adds its full length.
						for (int i = 0; i < d.maxLength(); i++)
						{
							int leftTokenLen = 0;
							int rightTokenLen = 0;
							if (i < d.leftLength())
								leftTokenLen = left.getTokenLength(i + d.leftStart());
							if (i < d.rightLength())
							{
								if (right.getTokenStart(i + d.rightStart()) > positionTracker.getFoundLocation())
									break;
								rightTokenLen = right.getTokenLength(i + d.rightStart());
							}
							result += leftTokenLen - rightTokenLen;
						}
					}
				}
			}
			return result;
		}
		catch( SerializationException | XMLStreamException | IOException x)
		{
			return 0;
		}
	}
}
