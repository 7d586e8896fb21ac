package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Base class for content elements that have children and an optional language.
 * <p/>
 * The language is pushed when the visit of the element starts and popped when it ends.
 */
public abstract class NonLeafContentElement<P extends Element, PC extends Element, U extends ContentElement, S extends Style<U>, C extends ContentElementIfc> extends
    ContentElement<P, PC, U, S, C>
{
    /**
     * Null means this element leaves the language in effect unchanged during its visit.
     */
    ScriptableLanguage mLanguage;

    /**
     * Builder base class for this element type. This may be used to construct a new element of this type.
     *
     * @param <U> Self - type of builder that instantiates an instance (used to return type of builder matching the actual self type for builder methods using <U>
     * @param <T> Type of element we can instantiate
     */
    public static abstract class Builder<T extends NonLeafContentElement, U extends Builder, P extends Element> extends ContentElement.Builder<T, U, P>
    {
        protected Builder(P pParent)
        {
            super(pParent);
        }

        /**
         * Set language
         *
         * @param pLanguage New language to set.
         * @return Builder itself (for method call chaining).
         */
        public U setLanguage(ScriptableLanguage pLanguage)
        {
            ((NonLeafContentElement) getBuiltInstance()).mLanguage = pLanguage;
            // Unchecked cast to the builder's self type, so chained calls keep the subclass type.
            return (U) this;
        }

        /**
         * Initialize builder from Element.
         * <p/>
         * This takes over the language of the given element.
         */
        public U setElement(T pElement)
        {
            // Takes over the language before the base class copies the remaining properties.
            setLanguage(pElement.getLanguage());
            return (U) super.setElement(pElement);
        }
    }

    public static abstract class NonLeafContentElementUndeleteImpl<T extends NonLeafContentElement, U extends Builder>
        extends ContentElement.ContentElementUndeleteImpl<T, U>
    {
        protected NonLeafContentElementUndeleteImpl(T pToUndelete, Element pParent)
        {
            super(pToUndelete, pParent);
        }

        /**
         * Initialize builder with element's properties
         */
        protected void initializeBuilder(T pToUndelete, U pBuilder)
        {
            super.initializeBuilder(pToUndelete, pBuilder);
            // Restores the language from the field of the deleted element.
            pBuilder.setLanguage(pToUndelete.mLanguage);
        }

    }

    /**
     * Used by SetLanguageOperation to write the language field.
     */
    static class LanguagePropertySetter implements AbstractElement.PropertySetter<NonLeafContentElement, ScriptableLanguage>
    {
        @Override
        public void setProperty(NonLeafContentElement pElement, ScriptableLanguage pLanguage)
        {
            pElement.mLanguage = pLanguage;
        }

        @Override
        public String getPropertyName()
        {
            return "NonLeafContentElement.Language";
        }
    }

    protected NonLeafContentElement(P pParent)
    {
        super(pParent, new DefaultElementList());
    }

    public ScriptableLanguage getLanguage()
    {
        return mLanguage;
    }

    /**
     * Visitor handling
     *
     * @see DOMVisitor
     */
    public final DOMVisitorResult startVisit(DOMVisitor pVisitor, Map pUserData) throws DOMVisitorException
    {
        // Pushed here and popped in endVisit. Both methods are final, so subclasses implement
        // doStartVisit and doEndVisit and cannot break the pairing.
        if (mLanguage != null)
        {
            mLanguage.pushLanguage();
        }
        return doStartVisit(pVisitor, pUserData);
    }

    public abstract DOMVisitorResult doStartVisit(DOMVisitor pVisitor, Map pUserData) throws DOMVisitorException;

    public final DOMVisitorResult endVisit(DOMVisitor pVisitor, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        // The finally pops the language even when doEndVisit throws, so an outer language is not
        // left shadowed.
        try
        {
            return doEndVisit(pVisitor, pCurrentResult);
        }
        finally
        {
            if (mLanguage != null)
            {
                mLanguage.popLanguage();
            }
        }
    }

    public abstract DOMVisitorResult doEndVisit(DOMVisitor pVisitor, DOMVisitorResult pCurrentResult) throws DOMVisitorException;

    public Operation setLanguage(ScriptableLanguage pLanguage)
    {
        // Does not change the field itself: it returns an operation that records the current
        // language as the original value.
        return new SetLanguageOperation(new TreePosition(this), mLanguage, pLanguage);
    }

    private static class SetLanguageOperation extends AbstractElement.SetPropertyOperation<NonLeafContentElement, ScriptableLanguage>
    {
        public SetLanguageOperation(TreePosition pTreePosition, ScriptableLanguage pOriginalValue, ScriptableLanguage pValue)
        {
            super(pTreePosition, pOriginalValue, pValue, new LanguagePropertySetter());
            // The operation is marked to instantiate when either the old or the new language needs
            // script execution.
            setInstantiate((pOriginalValue != null && pOriginalValue.needsExecuteScript()) || (pValue != null && pValue.needsExecuteScript()));
        }
    }
}
