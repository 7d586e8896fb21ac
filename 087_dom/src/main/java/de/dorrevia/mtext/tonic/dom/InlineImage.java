/*
 * Models an image that sits inside a span of text as one span item, built through a nested Builder
 * that takes its span and a fresh span item id from a SpanItemParent. The copy methods and the
 * undelete helper create images with no parent, while reparentSpanItem moves an existing image and
 * draws a new id. Text resolution yields nothing, visits go to the inline-image callbacks of
 * DOMVisitor, and styling uses InlineImageStyle.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class InlineImage extends AbstractImage<
		Span, 
		InlineImage, 
		InlineImageStyle, 
		AbstractContainer> 
		implements SpanItem, ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey> {

	/**
	 * Drawn from the parent's nextSpanItemId when the image is built with a parent or reparented;
	 * copyFrom carries it over unchanged, so a copy made that way shares the source's id.
	 */
	protected int mSpanItemId;
	
	private InlineImage(Span parent) {
		super(parent);
	}
	
	@Override
	public int length(AbstractPartInstance instance, Language lang) {
		return 1;
	}
	
	@Override
	public String resolveText(AbstractPartInstance instance, Language lang) {
		// inline images always return an empty string
		return "";
	}
	
	public static InlineImage.Builder builder(SpanItemParent parent) {
		return new InlineImage.Builder(parent);
	}
		
	public static class Builder extends AbstractImage.Builder<
			InlineImage, 
			InlineImage.Builder, 
			Span> {
		
		protected SpanItemParent mParent;
		
		protected Builder(SpanItemParent parent) {
			// The superclass gets no parent here; the span is taken from mParent later, in
			// setParent or initialize.
			super(null);
			mParent = parent;
		}

		/**
		 * parent must not be null, since its span is read at once and handed to the superclass
		 * with the child index.
		 */
		public void setParent(SpanItemParent parent, int childIndex) {
			mParent = parent;
			super.setParent(mParent.getSpan(), childIndex);
		}

		@Override
		protected void initialize(InlineImage instance) {
			if (mParent != null) {
				instance.setParent(mParent.getSpan());
				instance.mSpanItemId = mParent.nextSpanItemId();
			}
			super.initialize(instance);
		}
	
		@Override
		public void addToParent(InlineImage instance) {
			if (mParent != null) {
				// A child index of -1 means append at the end; any larger index inserts at that
				// position.
				if (mChildIndex > -1) {
					mParent.add(mChildIndex, instance);
				}
				else {
					mParent.add(instance);
				}
			}
			else {
				super.addToParent(instance);
			}
		}
		
		@Override
		protected InlineImage createInstance() {
			return new InlineImage(null);
		}

		@Override
		public InlineImage.Builder copyFrom(InlineImage instanceToCopy) {
			super.copyFrom(instanceToCopy);
			getBuiltInstance().mSpanItemId = instanceToCopy.mSpanItemId;	
			return this;
		}
		
	}
	
	@Override
	public int getSpanItemId() {
		return mSpanItemId;
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitInlineImageStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitInlineImageEnd(this, currentResult);
	}
		
	@Override
	public Undelete<InlineImage> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	@Override
	public Class<InlineImageStyle> getStyleType() {
		return InlineImageStyle.class;
	}

	@Override
	protected InlineImageStyle createEmptyStyle() {
		return InlineImageStyle.builder().setElement(this).build();
	}
	
	@Override
	public void reparentSpanItem(SpanItemParent parent) {
		// A null parent is ignored; otherwise the image moves to the new span and its old id is
		// replaced by the next id from that parent.
		if (parent != null) {
			reparent(parent.getSpan());
			mSpanItemId = parent.nextSpanItemId();
		}
	}
	
	@Override
	public SpanItem cloneSpanItem(Span parent) {
		return (SpanItem) clone(parent);
	}
	
	@Override
	public boolean isTextItem() {
		return false;
	}

	@Override
	public InlineImage.Builder getBuilder(Span parent) {
		return builder(parent);
	}
	
	@Override
	public InlineImage getStaticUriCopy() {
		// The copy is built with no parent, so the Builder's parent steps assign no span item id;
		// only URI, inline data, type and style are carried over.
		InlineImage.Builder copyBuilder = builder(null);
		copyBuilder.setUri(getImageUri());
		copyBuilder.setInlineImageData(getInlineImageData());
		copyBuilder.setType(getType());
		copyBuilder.setStyle(getStyle());
		return copyBuilder.build();
	}

	@Override
	protected Builder createCopyBuilder(Span parent) {
		return builder(parent);
	}
	
	private static class UndeleteImpl extends AbstractImage.UndeleteImpl<InlineImage, InlineImage.Builder> {
		
		public UndeleteImpl(InlineImage element, Span parent) {
			super(element, parent);
		}

		@Override
		protected InlineImage.Builder createBuilder() {
			return InlineImage.builder((Span) null);
		}

		@Override
		protected void initializeBuilder(InlineImage element, InlineImage.Builder builder) {
			super.initializeBuilder(element, builder);
		}
		
	}

}
