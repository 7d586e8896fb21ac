package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A data validator for {@link de.dorrevia.mtext.tonic.dom.part.selector.PartSelector}s. This validator checks
 * whether at least one non-forced child of a non-optional
 * {@link de.dorrevia.mtext.tonic.dom.part.selector.PartSelector} instance is selected.
 *
 */
public class PartSelectorValidator implements Context {

    /**
     * Validation error that also keeps the selector instance it was raised for, so callers can
     * locate the failing instance.
     */
    public static class PartSelectorError extends DataValidator.Error {

        private AbstractPartInstance mPartSelectorInstance = null;

        public PartSelectorError(String message, AbstractPartInstance partSelectorInstance) {
            super(message);

            mPartSelectorInstance = partSelectorInstance;
        }

        public AbstractPartInstance getPartSelectorInstance() {
            return mPartSelectorInstance;
        }
    }

    /**
     * Errors pile up across validate calls until clear() is called; getErrorsAsCollection hands
     * out this same list.
     */
    private final List<DataValidator.Error> mErrors = new ArrayList<DataValidator.Error>();
    private Language mLanguage;

    public int getErrorCount() {
        return mErrors.size();
    }

    public boolean hasErrors() {
        return !mErrors.isEmpty();
    }

    public Iterable<DataValidator.Error> getErrors() {
        return getErrorsAsCollection();
    }

    public Collection<DataValidator.Error> getErrorsAsCollection() {
        return mErrors;
    }

    public void clear() {
        mErrors.clear();
    }

    public void validate(PartSelector partSelector, AbstractPartInstance<AbstractPartInstance> partSelectorInstance, AbstractPartInstance currentInstance) {

        // A non-optional selector with child instances must have at least one
        // selected child instance whose setting is not 'forced'.

        Boolean optional = partSelector.getOptional();
        // A null optional flag counts as non-optional, so such selectors are still checked.
        if(!Boolean.TRUE.equals(optional)) {
            ElementList<AbstractPartInstance> partSelectorChildInstances = partSelectorInstance.getChildren();

            // A selector instance without children never raises an error.
            if(!partSelectorChildInstances.isEmpty()) {
                boolean selected = false;

                for(AbstractPartInstance childInstance: partSelectorChildInstances) {
                    AbstractPart partChild = childInstance.getPart();

                    // Children whose part is not a PartSelectorChild neither satisfy nor fail the
                    // rule.
                    if(!(partChild instanceof PartSelectorChild)) {
                        continue;
                    }

                    // Skip over selector settings 'forced'
                    PartSelectorDefault selectorDefault = ((PartSelectorChild) partChild).getSelectorDefault();
                    // Forced children never count toward the required selection, even when
                    // selected.
                    if(selectorDefault != null && PartSelectorDefault.MANDATORY.equals(selectorDefault)) {
                        continue;
                    }

                    // If we reach this code, we have found a PartSelectorChild which is not forced.
                    // If this instance is selected, we can quit
                    if(childInstance.isSelectedInSelector()) {
                        selected = true;
                        // One selected non-forced child satisfies the rule, so the remaining
                        // children need not be checked.
                        break;
                    }

                    // Fall through to next PartSelectorChild instance, if not active
                }

                // If we reach this code, all PartSelectorChild instances were either not
                // selected or forced - we have an error
                if(!selected) {
                    // Uses the language given to setLanguage; a missing title becomes an empty
                    // string so the message is still built.
                    PartSelectorChild.PartSelectorChildTitle titleForPartSelector = partSelector.getTitleForPartSelector(mLanguage);
                    String title = titleForPartSelector == null ? "" : titleForPartSelector.getTitle();

                    String resolvedTitle = currentInstance.resolveDataNodeExpressions(title, mLanguage, partSelector);
                    Localizable localizable = new Localizable(EditorMessagesService.Instance.get().partSelectorValidationError(resolvedTitle != null ? resolvedTitle : ""), new Translation[0]);
                    // Adds at most one error per selector instance per call.
                    mErrors.add(new PartSelectorError(localizable.getValue(), partSelectorInstance));
                }
            }
        }
    }

    /**
     * Call before validate, since titles and data expressions are resolved in this language.
     */
    public void setLanguage(Language language) {
        mLanguage = language;
    }
}
