/*
 * Holds the ordered annotation list of one annotated element and creates undoable operations that
 * insert or remove an annotation there. An operation keeps only a tree position and resolves the
 * element from the dom again on every redo or undo, then hands over to its base class for the
 * metadata step. getMessageHolder searches the annotations and their nested replies for the list
 * that directly contains a given message. Clones are made through the Builder, which fills a fresh
 * instance.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Annotations implements Nullable
	{
	protected List<Annotation> mAnnotations = new ArrayList<>();

	protected Annotations()
		{
		}

	public List<Annotation> getAnnotations()
		{
		return mAnnotations;
		}

	@Override
	public boolean isNull()
		{
		return mAnnotations.isEmpty();
		}

	public Operation addAnnotation( Annotation annotation, TreePosition position )
		{
		return new AddAnnotationOperation( false, annotation, position, null );
		}

	/**
	 * Builds the same operation type with inverted set. It passes a clone of the annotation and
	 * the dom element that the pending-annotation check later searches.
	 */
	public Operation deleteAnnotation( Annotation annotation, TreePosition position, Element dom )
		{
		return new AddAnnotationOperation( true, annotation.cloneAnnotation(), position, dom );
		}

	/**
	 * Returns the first match across the annotations in list order. It returns null for a null
	 * message or when no holder lists the message.
	 */
	public MessagesHolder getMessageHolder( Message message )
		{
		if ( message != null && mAnnotations != null )
			{
			for ( Annotation annotation : mAnnotations )
				{
				if ( annotation instanceof MessagesHolder )
					{
					final MessagesHolder holder = getMessageHolder( (MessagesHolder)annotation, message );
					if ( holder != null )
						{
						return holder;
						}
					}
				}
			}
		return null;
		}

	/**
	 * Searches depth-first: each message is compared by date, author id and text, with two nulls
	 * counting as equal, before its replies are searched. The first holder that directly lists a
	 * match is returned, and a null replies object ends that branch here.
	 */
	private MessagesHolder getMessageHolder( MessagesHolder current, Message message )
		{
		if ( current == null )
			{
			return null;
			}
		final List<Message> messages = current.getMessages();
		for ( Message item : messages )
			{
			if ( Objects.equals( message.getDate(), item.getDate() ) && Objects.equals( message.getAuthorId(), item.getAuthorId()
			) && Objects.equals( message.getText(), item.getText() ) )
				{
				return current;
				}
			final MessagesHolder holder = getMessageHolder( item.getReplies(), message );
			if ( holder != null )
				{
				return holder;
				}
			}
		return null;
		}

	public Annotations cloneAnnotations()
		{
		return new Annotations.Builder().copyFrom( this ).build();
		}

	/**
	 * Returns an empty builder that is not seeded from this instance.
	 */
	public Annotations.Builder getBuilder()
		{
		return new Annotations.Builder();
		}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Annotations>
		{
		@Override
		protected Annotations createInstance()
			{
			return new Annotations();
			}

		/**
		 * Installs the given list itself; later addAnnotation calls append to that list.
		 */
		public Annotations.Builder setAnnotations( List<Annotation> newValue )
			{
			getBuiltInstance().mAnnotations = newValue;
			return this;
			}

		public Annotations.Builder addAnnotation( Annotation newValue )
			{
			getBuiltInstance().mAnnotations.add( newValue );
			return this;
			}

		/**
		 * Appends clones to whatever list the builder already holds, so calling it twice doubles
		 * the entries.
		 */
		public Annotations.Builder copyFrom( Annotations instanceToCopy )
			{
			for ( Annotation annotation : instanceToCopy.getAnnotations() )
				{
				addAnnotation( annotation.cloneAnnotation() );
				}
			return this;
			}
		}

	/**
	 * Inserts the annotation on redo and removes it on undo, each time on the element resolved
	 * from its stored position.
	 */
	private static class AddAnnotationOperation extends AbstractAnnotationOperation
		{
		private final Annotation mAnnotation;
		
		/**
		 * Index at which redo reinserts the annotation. It stays -1 until an undo has removed it,
		 * so a first redo appends.
		 */
		private int mIndex = -1;
		
		private final Element mElement;

		protected AddAnnotationOperation( boolean inverted, Annotation annotation, TreePosition position, Element element )
			{
			super( inverted, position );
			this.mAnnotation = annotation;
			mElement = element;
			initMetadataValueOperationIfNeeded();
			}

		@Override
		protected TreePosition doRedo( Element dom ) throws OperationFailedException
			{
			Annotations annotations = getAnnotations( dom );
			// An index equal to the size still inserts, at the end. For example, with 3
			// annotations mIndex 3 appends, and 5 falls through to a plain append.
			if ( mIndex >= 0 && mIndex <= annotations.getAnnotations().size() )
				{
				annotations.getAnnotations().add( mIndex, mAnnotation );
				}
			else
				{
				annotations.getAnnotations().add( mAnnotation );
				}
			super.doRedo( dom );
			return getPosition();
			}

		@Override
		protected TreePosition doUndo( Element dom ) throws OperationFailedException
			{
			Annotations annotations = getAnnotations( dom );
			// Matches by id and exact class rather than by identity, because deleteAnnotation
			// stores a clone and not the listed instance. If nothing matches, the list is left
			// alone and mIndex keeps its previous value.
			final Annotation annotation = annotations.getAnnotations().stream().filter( item ->
					Objects.equals( item.getId(), mAnnotation.mId ) && item.getClass() == mAnnotation.getClass() ).findFirst().orElse( null );
			if (annotation != null)
				{
				// remember the index so that redo re-inserts the annotation at the same place
				mIndex = annotations.getAnnotations().indexOf( annotation );
				annotations.getAnnotations().remove( mIndex );
				}
			super.doUndo( dom );
			return getPosition();
			}

		private Annotations getAnnotations( Element dom )
			{
			// Fails with ClassCastException if the position resolves to an element that is not an
			// AnnotatedElement.
			AnnotatedElement element = (AnnotatedElement)getPosition().resolve( dom );
			return element.ensureAnnotations();
			}

		@Override
		protected DataNodeValueChangeOperation getAnnotationsModifiedMetadataOperation( boolean oldValue, boolean newValue )
			{
			// End markers produce no metadata change.
			if ( mAnnotation instanceof AnnotationEnd )
				{
				return null;
				}
			return super.getAnnotationsModifiedMetadataOperation( oldValue, newValue );
			}

		@Override
		protected DataNodeValueChangeOperation getAnnotationsPendingMetadataOperation( boolean oldValue, boolean newValue )
			{
			if ( mAnnotation instanceof AnnotationEnd )
				{
				return null;
				}
			// isInverted is tested first, so add operations, which are built with a null element,
			// never run the search. A delete that finds at most one pending start forces both
			// values to false.
			if ( isInverted() && ! hasPendingAnnotations() )
				{
				return super.getAnnotationsPendingMetadataOperation( false, false );
				}
			return super.getAnnotationsPendingMetadataOperation( oldValue, newValue );
			}

		private boolean hasPendingAnnotations()
			{
			List<AnnotationStart> pending = AnnotationsVisitor.findPendingAnnotations( mElement );
			// True only when two or more pending starts are found, so a single one gives false.
			return pending.size() > 1;
			}
		}
	}
