/*
 * Collects the results of validating an edited document. It holds a data validator, a part
 * selector validator, a map of resource errors, and lists of formatting errors, other exceptions
 * and persistent exceptions. beginValidation and endValidation wrap an operation: for
 * data-changing operations they push both validators into the ContextRegistry and pop them again
 * afterwards, so the two calls must always come in pairs. endValidation then calls the subclass's
 * showMessages. hasErrors merges every source except persistent exceptions, and
 * updateValidationState writes that merged result into the root's metadata.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.element.FieldValidationException;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorValidator;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractValidationManager
{
    protected final Action mMetadataAction;
    protected final DataValidator mValidator;

    /**
     * Keyed by resource, so adding a second message for the same key replaces the first one.
     */
    protected final HashMap<ResourceKey, String> mResourceErrors = new HashMap<ResourceKey, String>();
    protected final List<Exception> mFormattingErrors = new ArrayList<Exception>();
    protected final List<Exception> mOtherExceptions = new ArrayList<Exception>();
    /**
     * Filled only by addExceptions with PersistentException instances. No shown method clears it,
     * and neither hasErrors nor clear reads it.
     */
    protected final List<Exception> mPersistentExceptions = new ArrayList<Exception>();

    protected final PartSelectorValidator mPartSelectorValidator;

    public AbstractValidationManager(Language language, Action metadataAction)
    {
        // Subclasses may supply a different validator by overriding createValidator.
        mValidator = createValidator(language);
        mPartSelectorValidator = new PartSelectorValidator();

        mMetadataAction = metadataAction;
    }

    protected DataValidator createValidator(Language language)
    {
        return new DataValidator(language);
    }

    void beginValidation(Operation operation, boolean preserveValidationErrors, boolean preserveFormattingErrors)
    {
        if (shouldValidateData(operation))
        {
            // When errors are preserved, the validator's errors and other exceptions from earlier
            // runs accumulate with the new ones.
            if (!preserveValidationErrors)
            {
                mValidator.clear();
                mOtherExceptions.clear();
            }

            pushValidator();
        }
        // Resource errors are dropped on every call, even for operations that skip data
        // validation.
        clearResourceErrors();
    }

    /**
     * Pushes the validators into the ContextRegistry.
     */
    public void pushValidator()
    {
        ContextRegistry.getInstance().push(PartSelectorValidator.class, mPartSelectorValidator);
        // popValidator removes these two in reverse order, so each push must be matched by exactly
        // one pop.
        ContextRegistry.getInstance().push(DataValidator.class, mValidator);
    }

    public void endValidation(Operation operation)
    {
        if (shouldValidateData(operation))
        {
            popValidator();
        }

        showMessages();
    }

    public void popValidator()
    {
        ContextRegistry.getInstance().pop(DataValidator.class);
        ContextRegistry.getInstance().pop(PartSelectorValidator.class);
    }

    private boolean shouldValidateData(Operation operation)
    {
        // A null operation counts as data-changing. The null test must come first, because
        // isInstantiationRequired is called on the operation itself.
        return operation == null || operation instanceof DataChangeOperation
                || operation.isInstantiationRequired();
    }

    public abstract void showMessages();

    public boolean hasValidationError(DataNode node)
    {
        return mValidator.hasError(node);
    }

    protected boolean hasValidationErrors()
    {
        return hasValidatorErrors() || hasPartSelectorValidatorErrors();
    }

    public boolean hasErrors()
    {
        // Formatting errors count here, but persistent exceptions do not.
        return hasValidationErrors() || !mResourceErrors.isEmpty() || !mOtherExceptions.isEmpty()
                || !mFormattingErrors.isEmpty();
    }

    /**
     * Updates the validation state stored in the metadata.validationState
     * property and passes the metadata children to the metadata action.
     *
     * @param root the document root
     * @return <code>true</code> if the validation state has changed
     */
    protected boolean updateValidationState(Root root)
    {
        boolean valueChanged = false;
        boolean invalid = hasErrors();
        // A root without the property reads as "OK". So on an error-free document the first call
        // sets nothing and returns false.
        String validationState = root.getMetadata(Metadata.VALIDATION_STATE, "OK");
        String newValidationState = invalid ? "ERROR" : "OK";
        if (!newValidationState.equals(validationState))
        {
            root.setMetadata(Metadata.VALIDATION_STATE, newValidationState);
            valueChanged = true;
        }
        if (mMetadataAction != null)
        {
            // Only the children of the first "Metadata" node are passed. If there is none, the
            // action keeps its previous parameter. This step never affects the return value.
            List<DataNode> nodes = root.getRootPartInstance().getDataContainer().getChildrenByName("Metadata");
            if (!Utils.isEmpty(nodes))
            {
                mMetadataAction.clearParameter();
                mMetadataAction.setProperty(Action.PARAMETER, nodes.get(0).getChildren());
            }
        }

        return valueChanged;
    }

    protected boolean hasValidatorErrors()
    {
        return mValidator.hasErrors();
    }

    protected boolean hasPartSelectorValidatorErrors()
    {
        return mPartSelectorValidator.hasErrors();
    }

    protected boolean hasFormatterValidatorErrors()
    {
        for (Exception error : mFormattingErrors)
        {
            if (error instanceof FieldValidationException)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the node by identity, not by equals, and returns the first matching error or null.
     */
    public Exception getFormatterValidatorError(DataNode dataNode)
    {
        for (Exception error : mFormattingErrors)
        {
            if (error instanceof FieldValidationException
                    && ((FieldValidationException)error).getDataNode() == dataNode)
            {
                return error;
            }
        }
        return null;
    }

    protected boolean isValidated(String nodePath)
    {
        return mValidator.isValidated(nodePath);
    }

    public void addResourceError(ResourceKey key, String message)
    {
        mResourceErrors.put(key, message);
    }

    public boolean removeResourceError(ResourceKey key)
    {
        return (mResourceErrors.remove(key) != null);
    }

    public boolean clear()
    {
        // Formatting errors are neither checked nor cleared here; clearFormattingErrors handles
        // them. Returns true only if at least one of the other error sources held something.
        if (hasValidationErrors() || !mResourceErrors.isEmpty() || !mOtherExceptions.isEmpty())
        {
            mValidator.clear();
            mResourceErrors.clear();
            mOtherExceptions.clear();
            mPartSelectorValidator.clear();
            return true;
        }
        return false;
    }

    protected void clearResourceErrors()
    {
        mResourceErrors.clear();
    }

    public void clearOtherErrors()
    {
        mOtherExceptions.clear();
    }

    public void addExceptions(Iterable<Exception> allExceptions)
    {
        for (Exception exception : allExceptions)
        {
            // Persistent exceptions are kept apart and do not notify the listener. All others
            // count as errors and reach the listener.
            if (exception instanceof PersistentException)
            {
                mPersistentExceptions.add(exception);
            }
            else
            {
                mOtherExceptions.add(exception);
                errorAdded(exception);
            }
        }
    }

    private void errorAdded(Exception exception)
    {
        if (mMissingDatanodeListener != null)
        {
            mMissingDatanodeListener.onExceptionAdded(exception);
        }
    }

    public void clearFormattingErrors()
    {
        // Messages are refreshed only when something was actually removed.
        if (!mFormattingErrors.isEmpty())
        {
            mFormattingErrors.clear();
            showMessages();
        }
    }

    public void addFormattingErrors(Iterable<Exception> allExceptions)
    {
        for (Exception exception : allExceptions)
        {
            // Expression executor exceptions are filed as other exceptions and do not notify the
            // listener, unlike real formatting errors.
            if (exception instanceof AbstractExpressionExecutorException)
            {
                mOtherExceptions.add(exception);
            }
            else
            {
                mFormattingErrors.add(exception);
                errorAdded(exception);
            }
        }
    }

    public void setLanguage(Language language)
    {
        mValidator.setLanguage(language);
        mPartSelectorValidator.setLanguage(language);
    }

    public void clearValidator()
    {
        mValidator.clear();
    }

    public DataValidator getValidator()
    {
        return mValidator;
    }

    protected void setMissingDatanodeListener(ExceptionAddedListener errorAddedListener)
    {
        mMissingDatanodeListener = errorAddedListener;
    }

    private ExceptionAddedListener mMissingDatanodeListener;

    public List<Exception> getFormattingErrors()
    {
        // Returns the live list, so changes a caller makes to it also change what hasErrors
        // reports.
        return mFormattingErrors;
    }

    public List<Exception> getOtherExceptions()
    {
        return mOtherExceptions;
    }

    protected boolean isValidationStateAccessed()
    {
        return mValidator.isValidationStateAccessed();
    }

    public interface ExceptionAddedListener
    {
        void onExceptionAdded(Exception exception);
    }
}
