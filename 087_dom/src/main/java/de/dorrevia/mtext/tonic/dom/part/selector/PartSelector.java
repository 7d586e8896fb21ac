/*
 * Abstract base for part selectors: parts whose child list holds selectable entries, plus three
 * properties: a constraint, a localized title and an optional flag. Properties arrive two ways.
 * Builder setters write the fields directly during construction, copy or undelete. The public
 * setters instead return Operations built by setProperty, using static PropertySetter instances
 * that report the property-name constants. The selector reports an empty data definition and
 * defers permission checks to its enclosing part. As a ContextSource it supplies a style resolver
 * that resolves nothing.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleRefResolverImpl;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

public abstract class PartSelector<P extends Element, C extends Element, E extends PartSelector> extends PartSelectorChild<P, C, E>
    implements ContextSource
{
    /**
     * May be null; getConstraint returns it without a default.
     */
    protected PartSelectorConstraint mConstraint;
    protected Localizable mTitle;
    /**
     * Nullable, so unset differs from false. getOptional reports unset as true, and copyFrom does
     * not copy it.
     */
    protected Boolean mOptional;

    /**
     * Constructor
     *
     */
    protected PartSelector(P parent) {
        super(parent, new DefaultElementList<C>());
    }

    @Attribute
    public PartSelectorConstraint getConstraint() {
        return mConstraint;
    }

    @Attribute
    public Localizable getTitle() {
        return mTitle;
    }

    public PartSelectorChildTitle getTitleForPartSelector(Language language) {
        // A missing title yields null; otherwise the title text for the given language is paired
        // with this selector.
        return mTitle == null ? null : new PartSelectorChildTitle(mTitle.getValue(language), this);
    }

    @Attribute
    public Boolean getOptional() {
        // Unset counts as optional: a selector built without setOptional answers true.
        if (mOptional == null) {
            return true;
        }
        return mOptional;
    }

    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition() {
        return EmptyItemList.getInstance();
    }

    @Override
    public ItemList<AbstractDataNodeDef> getDataDefinition(int partIndex) {
        return EmptyItemList.getInstance();
    }

    public boolean isAllowed(String[] roles, PartOperation op, AbstractPart.Holder partWithInsertionPointRules) {
        // With no enclosing part, every role and operation is allowed; otherwise the enclosing
        // part's rules decide.
        Part parentPart = ElementFinder.getParentPart(this);
        return parentPart == null ? true : parentPart.isAllowed(roles, op, partWithInsertionPointRules);
    }

    @Override
    public boolean isFreetextInsertionEnabled() {
        return true;
    }

    @Override
    public Boolean getFreetextInsertionBooleanValue() {
        return null;
    }

    public static abstract class Builder<T extends PartSelector, B extends Builder, P extends Element> extends PartSelectorChild.Builder<T, B, P> {
        protected Builder(P parent) {
            super(parent);
        }

        @Override
        @SuppressWarnings("unchecked")
        public B setElement(T element) {
            // Properties are read through the getters, so an unset optional becomes an explicit
            // true in the copy. For example, source mOptional null gives target mOptional TRUE.
            return (B) super.setElement(element)
                    .setConstraint(element.getConstraint())
                    .setTitle(element.getTitle())
                    .setOptional(element.getOptional());
        }

        public Builder setConstraint(PartSelectorConstraint constraint) {
            getBuiltInstance().mConstraint = constraint;
            return this;
        }

        public Builder setTitle(Localizable title) {
            getBuiltInstance().mTitle = title;
            return this;
        }

        public Builder setOptional(Boolean optional) {
            getBuiltInstance().mOptional = optional;
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);

            // Fields are read directly and null ones are skipped, so the target keeps its own
            // value wherever the source has none, unlike setElement.
            if (instanceToCopy.mConstraint != null) {
                getBuiltInstance().mConstraint = instanceToCopy.mConstraint;
            }
            if (instanceToCopy.mTitle != null) {
                getBuiltInstance().mTitle = instanceToCopy.mTitle;
            }
            if (instanceToCopy.mOptional != null) {
                getBuiltInstance().mOptional = instanceToCopy.mOptional;
            }
            return (B) this;
        }
    }

    protected static abstract class PartSelectorUndeleteImpl<T extends PartSelector, B extends Builder> extends PartSelectorChildUndeleteImpl<T, B> {
        protected PartSelectorUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);

            // As in setElement, the optional flag goes through getOptional, so an unset flag comes
            // back as true after undelete.
            builder.setConstraint(element.getConstraint());
            builder.setTitle(element.getTitle());
            builder.setOptional(element.getOptional());
        }
    }

    public Operation setTitle(Localizable title) {
    	// setProperty receives the current field value, the new value and the setter that writes
    	// the field and names the property.
    	return setProperty(mTitle, title, TITLE_SETTER);
    }
    
    public Operation setConstraint(PartSelectorConstraint constraint) {
        // Only constraint changes are marked with setInstantiate(true). The null check covers
        // setProperty returning no operation.
        SetPropertyOperation setPartSelectorConstraintOperation = setProperty(mConstraint, constraint, CONSTRAINT_SETTER);
        if (setPartSelectorConstraintOperation != null) {
            setPartSelectorConstraintOperation.setInstantiate(true);
        }
        return setPartSelectorConstraintOperation;
    }
    
    public Operation setOptional(Boolean optional) {
    	return setProperty(mOptional, optional, OPTIONAL_SETTER);    	
    }
    
	private static final PropertySetter TITLE_SETTER = new PropertySetter<PartSelector, Localizable>() {
		public void setProperty(PartSelector element, Localizable value) {
			element.mTitle = value;
		}
		public String getPropertyName() {
			return TITLE_PROPERTY;
		}
	};    
	
	/**
	 * Property name reported by TITLE_SETTER.
	 */
	public static final String TITLE_PROPERTY = "PartSelector.Title";
	
	public static final String CONSTRAINT_PROPERTY = "PartSelector.Constraint";	
	
	private static final PropertySetter CONSTRAINT_SETTER = new PropertySetter<PartSelector, PartSelectorConstraint>() {
		public void setProperty(PartSelector element, PartSelectorConstraint value) {
			element.mConstraint = value;
		}
		public String getPropertyName() {
			return CONSTRAINT_PROPERTY;
		}
	};
	
	public static final String OPTIONAL_PROPERTY = "PartSelector.Optional";	
	
	private static final PropertySetter OPTIONAL_SETTER = new PropertySetter<PartSelector, Boolean>() {
		public void setProperty(PartSelector element, Boolean value) {
			element.mOptional = value;
		}
		public String getPropertyName() {
			return OPTIONAL_PROPERTY;
		}
	};
	    
	
    /**
     *  Returns true if at least one of the children has the selector default MANDATORY.
     */
    public boolean hasMandatoryChild() {
        // Only direct children are checked. Children that are not a PartSelectorChild are skipped,
        // and the first one whose default is MANDATORY returns true.
        for (Element partSelectorChild: getChildren()){
            if (partSelectorChild instanceof PartSelectorChild){
                PartSelectorDefault  selectorDefault = ((PartSelectorChild)partSelectorChild).getSelectorDefault();
                if (selectorDefault != null && PartSelectorDefault.MANDATORY.equals(selectorDefault)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A single context entry, so StyleRefResolver lookups made for content inside this selector
     * reach the resolver below.
     */
    public Entry[] getContexts() {
        return new Entry[] {
                new Entry(StyleRefResolver.class, new StyleReferenceResolver())};
    }
    
    private class StyleReferenceResolver extends AbstractStyleRefResolverImpl {
        public <CE extends ContentElement> Style<CE> resolveStyleReference(String name, Class styleType) {
            // cannot resolve style references in part selector => just return null
            return null;
        }
    }
}
