/*
 * Base for elements that can sit inside a part selector; adds a selector default to AbstractPart.
 * The default enters through Builder setters, copyFrom or undelete during construction. Afterwards
 * it changes through setSelectorDefault, which builds an Operation via SELECTOR_DEFAULT_SETTER and
 * marks it with setInstantiate(true). Subclasses provide a per-language title as a
 * PartSelectorChildTitle, which pairs the text with the owning child.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public abstract class PartSelectorChild<P extends Element, C extends Element, E extends PartSelectorChild> extends AbstractPart<P, C, E> {
	
	/**
	 * Null means no default; isMandatory and PartSelector.hasMandatoryChild count only MANDATORY
	 * as mandatory.
	 */
	protected PartSelectorDefault mSelectorDefault;

	/**
	 * Constructor
	 * 
	 */
	protected PartSelectorChild(P parent, DefaultElementList<C> children) {
		super(parent, children);
	}

	@Attribute
	public PartSelectorDefault getSelectorDefault() {
		return mSelectorDefault;
	}

    public boolean isMandatory(){
        return mSelectorDefault != null && PartSelectorDefault.MANDATORY.equals(mSelectorDefault);
    }

	/**
	 * May return null, as PartSelector does when it has no title.
	 */
	public abstract PartSelectorChildTitle getTitleForPartSelector(
			Language language);

	public static abstract class Builder<T extends PartSelectorChild, B extends Builder, P extends Element>
			extends AbstractPart.Builder<T, B, P> {
		protected Builder(P parent) {
			super(parent);
		}

		public B setElement(T element) {
			// Copies the default even when it is null; copyFrom below skips a null default and
			// keeps the target's value.
			return (B) super.setElement(element).setSelectorDefault(element
					.getSelectorDefault());
		}

		public Builder setSelectorDefault(
				PartSelectorDefault partSelectorDefault) {
			getBuiltInstance().mSelectorDefault = partSelectorDefault;
			return this;
		}

		public B copyFrom(T instanceToCopy) {
			super.copyFrom(instanceToCopy);

			if (instanceToCopy.mSelectorDefault != null) {
				getBuiltInstance().mSelectorDefault = instanceToCopy.mSelectorDefault;
			}
			return (B) this;
		}
	}

	protected static abstract class PartSelectorChildUndeleteImpl<T extends PartSelectorChild, B extends Builder>
			extends AbstractPartUndeleteImpl<T, B> {
		protected PartSelectorChildUndeleteImpl(T element, Element parent) {
			super(element, parent);
		}

		protected void initializeBuilder(T element, B builder) {
			super.initializeBuilder(element, builder);

			// Runs after the base class has set up AbstractPart state, then restores the selector
			// default.
			builder.setSelectorDefault(element.getSelectorDefault());
		}
	}

    public Operation setSelectorDefault(PartSelectorDefault selectorDefault) {
        SetPropertyOperation operation = setProperty(mSelectorDefault, selectorDefault, SELECTOR_DEFAULT_SETTER);
        // Every change of the default is marked with setInstantiate(true), as constraint changes
        // are in PartSelector.
        operation.setInstantiate(true);
        return operation;
	}
    
   
	private static final PropertySetter SELECTOR_DEFAULT_SETTER = new PropertySetter<PartSelectorChild, PartSelectorDefault>() {
		public void setProperty(PartSelectorChild element, PartSelectorDefault value) {
			element.mSelectorDefault = value;
		}
		public String getPropertyName() {
			return SELECTOR_DEFAULT_PROPERTY;
		}
	};    
	
	/**
	 * Property name reported by SELECTOR_DEFAULT_SETTER.
	 */
	public static final String SELECTOR_DEFAULT_PROPERTY = "PartSelectorChild.SelectorDefault";	

    /**
     * As a non-static inner class, each title also holds a reference to the PartSelectorChild that
     * created it, besides mPartSelectorChild.
     */
    public class PartSelectorChildTitle {
        private final String mTitle;
        private final PartSelectorChild mPartSelectorChild;

        public PartSelectorChildTitle(String title, PartSelectorChild partSelectorChild) {
            mTitle = title;
            mPartSelectorChild = partSelectorChild;
        }

        public String getTitle() {
            return mTitle;
        }

        public PartSelectorChild getPartSelectorChild() {
            return mPartSelectorChild;
        }
    }

}
