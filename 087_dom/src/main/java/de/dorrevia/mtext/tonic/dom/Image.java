/*
 * Represents an image placed in a container, adding an optional hyperlink script and annotations
 * to the URI, inline data and type kept by AbstractImage. Hyperlink changes on a live image go
 * through setHyperlink, which returns an Operation instead of writing the field, while the Builder
 * writes fields directly during construction. Copying through the Builder and restoring through
 * UndeleteImpl both carry the hyperlink and a clone of any annotations, and getStaticUriCopy
 * produces a reduced parentless copy.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Annotations;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class Image extends
		AbstractImage<ContainerElement, Image, ImageStyle, AbstractContainer> implements
		ContainerChild<ContainerElement, EmptyListElement>, ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey>,
		AnnotatedElement<ContainerElement, EmptyListElement> {
	private Script mHyperlink;
	private Annotations mAnnotations;

	private Image() {
		this(null);
	}

	protected Image(ContainerElement parent) {
		super(parent);
	}

	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitImageStart(this, userData);
	}

	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitImageEnd(this, currentResult);
	}

    @Override
    protected ImageStyle createEmptyStyle() {
        return ImageStyle.builder().setElement(this).build();
    }

    @Override
    public Class<ImageStyle> getStyleType() {
        return ImageStyle.class;
    }

    public String getHyperlink() {
		// Returns the script's text, or null when no hyperlink is set.
		return mHyperlink == null ? null : mHyperlink.getScript();
	}
	
	public Script getHyperlinkScript() {
		return mHyperlink;
	}

	public Annotations getAnnotations() {
		return mAnnotations;
	}
	
	public Annotations ensureAnnotations() {
		// Created lazily and stored, so later calls return the same object; this write does not go
		// through an Operation.
		if (mAnnotations == null) {
			mAnnotations = new Annotations.Builder().build();
		}
		return mAnnotations;
	}

	/**
	 * Used by the operation built in setHyperlink to write the private field.
	 */
	private static final AbstractElement.PropertySetter<Image, Script> HYPERLINK_SETTER = new AbstractElement.PropertySetter<Image, Script>() {
		public void setProperty(Image element, Script value) {
			element.mHyperlink = value;
		}
		
		@Override
		public String getPropertyName() {
			return HYPERLINK_PROPERTY;
		}
	};
	
	public static final String HYPERLINK_PROPERTY = "Image.Hyperlink";
	
	public Operation setHyperlink(Script hyperlink) {
		// The operation receives the element's tree position, the current and the new script, and
		// the setter; this call itself leaves the field unchanged.
		return new AbstractElement.SetPropertyOperation<Image, Script>(new TreePosition(this), mHyperlink, hyperlink, HYPERLINK_SETTER);
	}
	
	public Builder getBuilder(ContainerElement parent) {
		return builder(parent);
	}

	public static Builder builder(ContainerElement parent) {
		return new Builder(parent);
	}

	public static class Builder extends
			AbstractImage.Builder<Image, Builder, ContainerElement> {
		protected Builder(ContainerElement parent) {
			super(parent);
		}

		protected Image createInstance() {
			return new Image(mParent);
		}

		public Builder setHyperlink(String hyperlink) {
			// Script.fromString wraps plain text, whereas setHyperlinkScript takes an existing
			// Script as is.
			getBuiltInstance().mHyperlink = Script.fromString(hyperlink);
			return this;
		}

		public Builder setHyperlinkScript(Script hyperlink) {
			getBuiltInstance().mHyperlink = hyperlink;
			return this;
		}

		public Builder setAnnotations(Annotations annotations) {
			getBuiltInstance().mAnnotations = annotations;
			return this;
		}

		public Builder copyFrom(Image instanceToCopy) {
			super.copyFrom(instanceToCopy);
			// The hyperlink Script object is shared with the source, while annotations are cloned
			// so the two images do not share them; if the source has none, the copy's field stays
			// as it was.
			setHyperlinkScript(instanceToCopy.mHyperlink);
			Annotations annotations = instanceToCopy.mAnnotations;
			if (annotations != null) {
				setAnnotations(annotations.cloneAnnotations());
			}
			return this;
		}
	}
	
	public Undelete<Image> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	private static class UndeleteImpl extends AbstractImage.UndeleteImpl<Image, Builder> {
		public UndeleteImpl(Image element, ContainerElement parent)  {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			return Image.builder(null);
		}
		
		/**
		 * Adds the hyperlink and cloned annotations to what the base undelete restores.
		 */
		protected void initializeBuilder(Image element, Builder builder) {
			super.initializeBuilder(element, builder);
			builder.setHyperlinkScript(element.getHyperlinkScript());
			if (element.mAnnotations != null) {
				builder.setAnnotations(element.mAnnotations.cloneAnnotations());
			}
		}

	}

	@Override
	public Image getStaticUriCopy() {
		// Only the URI, inline data, type and style go into this parentless image; hyperlink and
		// annotations stay unset.
		Builder builder = Image.builder(null);
		builder.setUri(getImageUri());
		builder.setInlineImageData(getInlineImageData());
		builder.setType(getType());
		builder.setStyle(getStyle());
		return builder.build();
	}

	@Override
	protected Builder createCopyBuilder(ContainerElement parent) {
		return builder(parent);
	}
}
