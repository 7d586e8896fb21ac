/*
 * Walks a dom subtree and collects, in visit order, every span, image and part reference whose
 * annotation list is non-empty. Each static helper runs a fresh visitor. findAnnotatedElements
 * returns the collected elements, and findPendingAnnotations filters them down to annotation
 * starts that still have an open message.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.VisibleElementVisitor;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnnotationsVisitor extends VisibleElementVisitor
	{
	/**
	 * Filled during accept, so reusing one visitor keeps the earlier results.
	 */
	private final List<AnnotatedElement> mAnnotatedElements = new ArrayList<>();

	public AnnotationsVisitor()
		{
		super( false, null );
		}

	public List<AnnotatedElement> getAnnotatedElements()
		{
		return mAnnotatedElements;
		}

	public static List<AnnotatedElement> findAnnotatedElements( Element element )
		{
		final AnnotationsVisitor visitor = new AnnotationsVisitor();
		try
			{
			element.accept( visitor, null );
			}
		catch ( DOMVisitorException e )
			{
			// A failed visit discards any partial results and returns an immutable empty list,
			// logged only at debug level.
			StaticLoggerFactory.getLogger( AnnotationsVisitor.class ).debug( e.getMessage(), e );
			return Collections.emptyList();
			}
		return visitor.getAnnotatedElements();
		}

	public static List<AnnotationStart> findPendingAnnotations( Element element )
		{
		List<AnnotatedElement> elements = AnnotationsVisitor.findAnnotatedElements( element );
		if ( ! elements.isEmpty() )
			{
			List<AnnotationStart> result = new ArrayList<>();
			for ( AnnotatedElement item : elements )
				{
				Annotations annotations = item.getAnnotations();
				for ( Annotation annotation : annotations.getAnnotations() )
					{
					if ( annotation instanceof AnnotationStart )
						{
						List<Message> messages = ((AnnotationStart)annotation).getMessages();
						// Only top-level messages are checked, not replies. The break adds each
						// start once even when several of its messages are open.
						for ( Message message : messages )
							{
							if ( ! message.isCompleted() )
								{
								result.add( (AnnotationStart)annotation );
								break;
								}
							}
						}
					}
				}
			return result;
			}
		// This empty list is immutable, unlike the list above, which may also be empty when no
		// start is pending.
		return Collections.emptyList();
		}

	@Override
	public DOMVisitorResult visitSpanStart( Span element, Map userData ) throws DOMVisitorException
		{
		visitAnnotatedElement( element );
		return super.visitSpanStart( element, userData );
		}

	@Override
	public DOMVisitorResult visitImageStart( Image element, Map userData ) throws DOMVisitorException
		{
		visitAnnotatedElement( element );
		return super.visitImageStart( element, userData );
		}

	@Override
	protected DOMVisitorResult partRefStart( DOMVisitor visitor, PartRef element, Map userData ) throws DOMVisitorException
		{
		visitAnnotatedElement( element );
		return super.partRefStart( visitor, element, userData );
		}

	/**
	 * Shared by the three visit hooks; null and empty annotation lists are both skipped.
	 */
	protected void visitAnnotatedElement( AnnotatedElement element )
		{
		Annotations annotations = element.getAnnotations();
		if ( annotations != null && ! annotations.isNull() )
			{
			mAnnotatedElements.add( element );
			}
		}
	}
