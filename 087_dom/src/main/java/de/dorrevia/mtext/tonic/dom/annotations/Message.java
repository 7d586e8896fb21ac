/*
 * Models one annotation message with text, author, date, optional completion data and nested
 * replies; a non-null completion date marks it completed. editText, complete and reopen leave the
 * message unchanged and instead return undoable operations. Each operation stores the tree
 * position of the annotated element plus a message position derived from the annotation start, and
 * resolves the message again from the dom on every undo and redo. Both operation kinds write the
 * private fields directly, and the completion operation also chooses which annotation metadata
 * flags its base class updates.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Date;
import java.util.List;

public class Message
	{
	private String mText;
	private String mAuthorId;
	private String mAuthorName;
	private Date mDate;
	private String mCompletionAuthorId;
	private String mCompletionAuthorName;
	private Date mCompletionDate;
	private Replies mReplies;

	protected Message()
		{
		}

	public String getText()
		{
		return mText;
		}

	@Attribute
	public String getAuthorId()
		{
		return mAuthorId;
		}

	@Attribute
	public String getAuthorName()
		{
		return mAuthorName;
		}

	@Attribute
	public Date getDate()
		{
		return mDate;
		}

	@Attribute
	public String getCompletionAuthorId()
		{
		return mCompletionAuthorId;
		}

	@Attribute
	public String getCompletionAuthorName()
		{
		return mCompletionAuthorName;
		}

	@Attribute
	public Date getCompletionDate()
		{
		return mCompletionDate;
		}

	public Replies getReplies()
		{
		return mReplies;
		}
	
	public boolean hasReplies()
		{
		return mReplies != null && ! mReplies.isNull();
		}

	/**
	 * Package-private lazy creation: replies stay null until first needed, and hasReplies treats
	 * null and empty alike.
	 */
	Replies ensureReplies()
		{
		if (mReplies == null)
			{
			mReplies = new Replies();
			}
		return mReplies;
		}

	public Message cloneMessage()
		{
		return new Builder().copyFrom( this ).build();
		}
	
	public Builder getBuilder()
		{
		return new Builder();
		}

	/**
	 * Only the completion date counts; the completion author fields play no part here.
	 */
	public boolean isCompleted()
		{
		return mCompletionDate != null;
		}

	public Operation editText( TreePosition pos, AnnotationStart start, String text )
		{
		AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create( start, this );
		return new EditTextOperation( pos, messagePosition, text );
		}

	public Operation complete( TreePosition position, AnnotationStart start, String completionAuthorId,
							   String completionAuthorName, Date completionDate, Element element )
		{
		AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create( start, this );
		return new CompleteOperation( false, position, messagePosition, completionAuthorId, completionAuthorName,
				completionDate, element );
		}

	/**
	 * Sets inverse and passes the message's current completion author and date, which are the
	 * values doRedo of the resulting operation writes.
	 */
	public Operation reopen( TreePosition position, AnnotationStart start, Element element )
		{
		AnnotationMessagePosition messagePosition = AnnotationMessagePosition.create( start, this );
		return new CompleteOperation( true, position, messagePosition, mCompletionAuthorId, mCompletionAuthorName,
				mCompletionDate, element );
		}


	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Message>
		{
		@Override
		protected Message createInstance()
			{
			return new Message();
			}

		public Builder setText( String text )
			{
			getBuiltInstance().mText = text;
			return this;
			}

		public Builder setAuthorId( String authorId )
			{
			getBuiltInstance().mAuthorId = authorId;
			return this;
			}

		public Builder setAuthorName( String authorName )
			{
			getBuiltInstance().mAuthorName = authorName;
			return this;
			}

		public Builder setDate( Date date )
			{
			getBuiltInstance().mDate = date;
			return this;
			}

		public Builder setCompletionAuthorId( String authorId )
			{
			getBuiltInstance().mCompletionAuthorId = authorId;
			return this;
			}

		public Builder setCompletionAuthorName( String authorName )
			{
			getBuiltInstance().mCompletionAuthorName = authorName;
			return this;
			}

		public Builder setCompletionDate( Date date )
			{
			getBuiltInstance().mCompletionDate = date;
			return this;
			}

		public Builder setReplies( Replies replies )
			{
			getBuiltInstance().mReplies = replies;
			return this;
			}

		/**
		 * Copies field by field. Replies are set only when present, so a null source keeps
		 * whatever the builder already holds.
		 */
		public Builder copyFrom( Message instanceToCopy )
			{
			setText( instanceToCopy.mText );
			setAuthorId( instanceToCopy.mAuthorId );
			setAuthorName( instanceToCopy.mAuthorName );
			setDate( instanceToCopy.mDate );
			setCompletionAuthorId( instanceToCopy.mCompletionAuthorId );
			setCompletionAuthorName( instanceToCopy.mCompletionAuthorName );
			setCompletionDate( instanceToCopy.mCompletionDate );
			final Replies replies = instanceToCopy.mReplies;
			if ( replies != null )
				{
				setReplies( replies );
				}
			return this;
			}
		}

	private static class EditTextOperation extends AbstractAnnotationOperation
		{
		private final AnnotationMessagePosition mMessagePosition;

		/**
		 * Holds whichever text is not currently in the message. Each undo or redo swaps it:
		 * message a with stored b becomes message b with stored a. For this reason undo and redo
		 * must alternate.
		 */
		private String mText;

		EditTextOperation( TreePosition pos, AnnotationMessagePosition messagePosition, String text )
			{
			super( false, pos );
			mMessagePosition = messagePosition;
			mText = text;
			initMetadataValueOperationIfNeeded();
			}

		@Override
		protected TreePosition doUndo( Element dom ) throws OperationFailedException
			{
			TreePosition position = doReplace( dom );
			super.doUndo( dom );
			return position;
			}

		@Override
		protected TreePosition doRedo( Element dom ) throws OperationFailedException
			{
			TreePosition position = doReplace( dom );
			super.doRedo( dom );
			return position;
			}

		private TreePosition doReplace( Element dom )
			{
			Message message = getMessage( dom );
			replaceText( message );
			return getPosition();
			}

		private Message getMessage( Element dom )
			{
			AnnotatedElement element = (AnnotatedElement)getPosition().resolve( dom );
			return mMessagePosition.resolve( element.getAnnotations() );
			}

		// swaps the message text with the stored one, so undo and redo share this step
		private void replaceText( Message message )
			{
			// When the message cannot be resolved, nothing is swapped and the stored text stays as
			// it is.
			if ( message != null )
				{
				String old = message.getText();
				message.mText = mText;
				mText = old;
				}
			}

		@Override
		public boolean isReformatRequired()
			{
			return false;
			}
		}

	private static class CompleteOperation extends AbstractAnnotationOperation
		{
		private final AnnotationMessagePosition mMessagePosition;
		private final String mCompletionAuthorId;
		private final String mCompletionAuthorName;
		private final Date mCompletionDate;
		private final Element mElement;

		CompleteOperation( boolean inverse, TreePosition position, AnnotationMessagePosition messagePosition,
						   String completionAuthorId, String completionAuthorName, Date completionDate, Element element )
			{
			super( inverse, position );
			mMessagePosition = messagePosition;
			mCompletionAuthorId = completionAuthorId;
			mCompletionAuthorName = completionAuthorName;
			mCompletionDate = completionDate;
			mElement = element;
			initMetadataValueOperationIfNeeded();
			}

		@Override
		protected TreePosition doUndo( Element dom ) throws OperationFailedException
			{
			// Clears all three completion fields, so isCompleted becomes false.
			TreePosition position = setCompleted( null, null, null, dom );
			super.doUndo( dom );
			return position;
			}

		@Override
		protected TreePosition doRedo( Element dom ) throws OperationFailedException
			{
			// Writes the values given at construction, which for reopen are the completion data
			// the message had at that time.
			TreePosition position = setCompleted( mCompletionAuthorId, mCompletionAuthorName, mCompletionDate, dom );
			super.doRedo( dom );
			return position;
			}

		private TreePosition setCompleted( String authorId, String authorName, Date date, Element dom )
			{
			Message message = getMessage( dom );
			message.mCompletionAuthorId = authorId;
			message.mCompletionAuthorName = authorName;
			message.mCompletionDate = date;
			return getPosition();
			}

		private Message getMessage( Element dom )
			{
			final AnnotatedElement element = (AnnotatedElement)getPosition().resolve( dom );
			return mMessagePosition.resolve( element.getAnnotations() );
			}

		@Override
		public boolean isReformatRequired()
			{
			return false;
			}

		@Override
		protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation( boolean oldValue, boolean newValue )
			{
			// Only the inverted form sets the modified flag, from false to true; the plain form
			// reports no change.
			if ( isInverted() )
				{
				return super.getAnnotationsModifiedMetadataOperation( false, true );
				}
			else
				{
				return null;
				}
			}

		@Override
		protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation( boolean oldValue, boolean newValue )
			{
			// In the inverted form, pending goes from false to true. In the plain form, pending is
			// set to false only when no other open annotation remains; otherwise there is no
			// metadata step.
			if ( isInverted() )
				{
				return super.getAnnotationsPendingMetadataOperation( false, true );
				}
			else if ( ! hasPendingAnnotations() )
				{
				return super.getAnnotationsPendingMetadataOperation( false, false );
				}
			return null;
			}

		private boolean hasPendingAnnotations()
			{
			// A message position longer than one counts as pending without any search.
			if ( mMessagePosition.length() > 1 )
				{
				return true;
				}
			final List<AnnotationStart> pending = AnnotationsVisitor.findPendingAnnotations( mElement );
			if ( ! pending.isEmpty() )
				{
				for ( AnnotationStart item : pending )
					{
					// Pending starts with the same id as this message's position are ignored. For
					// example, pending ids A and B with position id A yield true because of B.
					if ( ! mMessagePosition.getId().equals( item.getId() ) )
						{
						return true;
						}
					}
				}
			return false;
			}
		}
	}
