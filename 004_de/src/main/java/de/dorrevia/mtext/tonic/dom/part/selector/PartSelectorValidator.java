/*
 * Checks that a part selector which is not optional has at least one of its non-mandatory children
 * chosen, and collects a localized error for each selector that fails. The caller sets the
 * language with setLanguage and then calls validate once per selector instance. Errors build up in
 * one shared list until clear is called, so a single validator can gather results across many
 * selectors. Each error carries the failing selector instance so a caller can locate it.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PartSelectorValidator implements Context
{
    public static class PartSelectorError extends DataValidator.Error
    {
        /**
         * The selector instance whose check failed, as given to the constructor, so callers can
         * point at the failing selector.
         */
        private AbstractPartInstance mPartSelectorInstance = null;

        public PartSelectorError(String message, AbstractPartInstance partSelectorInstance)
        {
            super(message);
            mPartSelectorInstance = partSelectorInstance;
        }

        public AbstractPartInstance getPartSelectorInstance()
        {
            return mPartSelectorInstance;
        }
    }

    private final List<DataValidator.Error> mErrors = new ArrayList<DataValidator.Error>();
    /**
     * Language used for the title lookup and for resolving expressions. It stays null until
     * setLanguage is called, and validate passes it on as it is.
     */
    private Language mLanguage;

    public int getErrorCount()
    {
        return mErrors.size();
    }

    public boolean hasErrors()
    {
        return mErrors.isEmpty() == false;
    }

    public Iterable<DataValidator.Error> getErrors()
    {
        return getErrorsAsCollection();
    }

    public Collection<DataValidator.Error> getErrorsAsCollection()
    {
        // Returns the internal list itself, so the collection reflects any later validate and
        // clear calls.
        return mErrors;
    }

    public void clear()
    {
        mErrors.clear();
    }

    public void validate(PartSelector partSelector, AbstractPartInstance<AbstractPartInstance> partSelectorInstance,
        AbstractPartInstance currentInstance)
    {
        // An explicitly optional selector never yields an error. A null optional flag counts as
        // not optional.
        Boolean optional = partSelector.getOptional();
        if (Boolean.TRUE.equals(optional))
            return;

        ElementList<AbstractPartInstance> partSelectorChildInstances = partSelectorInstance.getChildren();
        // A selector instance with no child instances is skipped and records no error.
        if (partSelectorChildInstances.isEmpty() == false)
        {
            // Has any part been selected?
            boolean selected = false;
            for (AbstractPartInstance childInstance : partSelectorChildInstances)
            {
                AbstractPart partChild = childInstance.getPart();
                // Children whose part is not a selector child cannot count as a choice.
                if (partChild instanceof PartSelectorChild == false)
                    continue;
                PartSelectorChild partSelectorChild = (PartSelectorChild) partChild;
                PartSelectorDefault selectorDefault = partSelectorChild.getSelectorDefault();

                // Mandatory parts don't count
                if (selectorDefault != null && PartSelectorDefault.MANDATORY.equals(selectorDefault))
                    continue;

                if (childInstance.isSelectedInSelector())
                {
                    selected = true;
                    break;
                }
            }
            // Example: child A is MANDATORY and selected, while B and C are unselected. A is
            // skipped, so selected stays false and an error is added.
            if (selected)
                return;


            String title = "";
            PartSelectorChild.PartSelectorChildTitle titleForPartSelector = partSelector.getTitleForPartSelector(mLanguage);
            if (titleForPartSelector != null)
                title = titleForPartSelector.getTitle();

            // Placeholders in the title are resolved against the current instance. If the result
            // is null, the message falls back to an empty title.
            title = currentInstance.resolveDataNodeExpressions(title, mLanguage, partSelector);
            Localizable localizable = new Localizable(EditorMessagesService.Instance.get().partSelectorValidationError(title != null ? title : ""));
            mErrors.add(new PartSelectorError(localizable.getValue(), partSelectorInstance));
        }
    }

    public void setLanguage(Language language)
    {
        mLanguage = language;
    }
}
