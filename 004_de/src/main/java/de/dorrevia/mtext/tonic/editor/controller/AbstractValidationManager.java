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
import java.util.Iterator;
import java.util.List;

/**
 * Manages errors that result from DOM operations or element validation:
 * - DataValidator errors - PartSelectorValidator errors - Persistent exceptions - Exceptions from
 * other sources
 */
public abstract class AbstractValidationManager
{
    /**
     * Action that receives the Metadata children when the validation state is updated
     */
    protected final Action mMetadataAction;
    /**
     * The validator which stores all concrete validation errors ({@link DataNode}-specific)
     */
    protected final DataValidator mValidator;
    /**
     * Errors by resources. A resource error causes a document error, too.
     */
    protected final HashMap<ResourceKey, String> mResourceErrors = new HashMap<>();
    /**
     * Error that occurred during formatting of the document.
     */
    protected final List<Exception> mFormattingErrors = new ArrayList<>();
    /**
     * Errors from other source (Set of throwable are not necessarily errors)
     */
    protected final List<Exception> mOtherExceptions = new ArrayList<>();
    /**
     * Exceptions of type {@link PersistentException}.
     */
    protected final List<Exception> mPersistentExceptions = new ArrayList<>();
    /**
     * Validator for part selector errors.
     */
    protected final PartSelectorValidator mPartSelectorValidator;
    /**
     * Listener told about every exception that lands in the other-exceptions or formatting lists
     * through addExceptions or addFormattingErrors; null means nobody is told.
     */
    private ExceptionAddedListener mMissingDatanodeListener;

    /**
     * createValidator is overridable and runs here, before any subclass constructor body, so an
     * override must not rely on subclass fields.
     */
    public AbstractValidationManager(Language language, Action metadataAction)
    {
        mValidator = createValidator(language);
        mPartSelectorValidator = new PartSelectorValidator();
        mMetadataAction = metadataAction;
    }

    protected DataValidator createValidator(Language language)
    {
        return new DataValidator(language);
    }

    /**
     * Must be paired with endValidation for the same operation, because both decide with
     * shouldValidateData whether the validators are pushed and popped.
     */
    void beginValidation(Operation operation, boolean preserveValidationErrors,
            boolean preserveFormattingErrors)
    {
        if (shouldValidateData(operation))
        {
            if (!preserveValidationErrors)
            {
                mValidator.clear();
                mOtherExceptions.clear();
            }
            // Only data-validating operations push; endValidation pops under the same test,
            // keeping the registry stacks balanced.
            pushValidator();
        }
        // Resource errors are cleared for every operation, even when the preserve flags are set.
        clearResourceErrors();
    }

    /**
     * Pushes the validators to the {@link ContextRegistry}. Use {@link #popValidator()} to remove
     * them again.
     */
    public void pushValidator()
    {
        // Pushed part selector first, data validator second; popValidator pops in the reverse
        // order.
        ContextRegistry.getInstance().push(PartSelectorValidator.class, mPartSelectorValidator);
        ContextRegistry.getInstance().push(DataValidator.class, mValidator);
    }

    public void endValidation(Operation operation)
    {
        if (shouldValidateData(operation))
        {
            // Pops only when beginValidation pushed for the same operation; messages are shown
            // either way.
            popValidator();
        }
        showMessages();
    }

    /**
     * Removes validator set via {@link #pushValidator()} from ContextRegistry again.
     */
    public void popValidator()
    {
        ContextRegistry.getInstance().pop(DataValidator.class);
        ContextRegistry.getInstance().pop(PartSelectorValidator.class);
    }

    /**
     * Checks if a validation of the {@link DataNode} has to occur. This is if the operation is
     * <code>null</code> or a {@link DataChangeOperation} or of type
     * {@link Operation#isInstantiationRequired()}.
     * 
     * @param operation The {@link Operation} that triggers the validation
     * @return <code>True</code> if data has to be validated, otherwise <code>false</code>.
     */
    private boolean shouldValidateData(Operation operation)
    {
        // A null operation always counts as data-validating.
        if (operation == null || operation instanceof DataChangeOperation
                || operation.isInstantiationRequired())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Shows all messages in the appropriate UI.
     */
    public abstract void showMessages();

    public boolean hasValidationError(DataNode node)
    {
        return mValidator.hasError(node);
    }

    /**
     * Part selector errors count as validation errors as well as DataNode errors.
     */
    protected boolean hasValidationErrors()
    {
        return (hasValidatorErrors() || hasPartSelectorValidatorErrors() ? true : false);
    }

    /**
     * Persistent exceptions are not counted here, so they never make the document state "ERROR".
     */
    public boolean hasErrors()
    {
        return hasValidationErrors() || !mResourceErrors.isEmpty() || !mOtherExceptions.isEmpty()
                || !mFormattingErrors.isEmpty();
    }

    /**
     * Updates the validation state in the document's metadata.
     */
    protected boolean updateValidationState(Root root)
    {
        boolean valueChanged = false;
        // Describe the validation state in the Metadata
        final boolean invalid = hasErrors();
        // A document with no state entry is read as "OK", so an error-free document is not written
        // to.
        final String validationState = root.getMetadata(Metadata.VALIDATION_STATE, "OK");
        final String newValidationState = (invalid ? "ERROR" : "OK");
        // Metadata is written only on a real change; the return value reports exactly that.
        if (!newValidationState.equals(validationState))
        {
            root.setMetadata(Metadata.VALIDATION_STATE, newValidationState);
            valueChanged = true;
        }
        // The action is refreshed on every call, changed or not; without a "Metadata" node its
        // parameters are left untouched.
        if (mMetadataAction != null)
        {
            final List<DataNode> nodes = root
                    .getRootPartInstance()
                    .getDataContainer()
                    .getChildrenByName("Metadata");
            if (!Utils.isEmpty(nodes))
            {
                mMetadataAction.clearParameter();
                // Only the first node named "Metadata" is used.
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

    /**
     * Only FieldValidationException entries count; other formatting errors are ignored here.
     */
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

    public Exception getFormatterValidatorError(DataNode dataNode)
    {
        for (Exception error : mFormattingErrors)
        {
            // Matches the node by identity, not equals; the first match wins and null means none.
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
        // One message per key; a second add for the same key replaces the message.
        mResourceErrors.put(key, message);
    }

    public boolean removeResourceError(ResourceKey key)
    {
        // A key stored with a null message is removed but still reports false.
        if (mResourceErrors.remove(key) != null)
        {
            return true;
        } 
        return false;
    }

    public boolean clear()
    {
        // The early exit looks at neither part selector nor formatting errors, so part selector
        // errors alone are kept and false is returned. Formatting and persistent errors are never
        // cleared here.
        if (!hasValidatorErrors() && mResourceErrors.isEmpty() && mOtherExceptions.isEmpty())
        {
            return false;
        } else
        {
            mValidator.clear();
            mResourceErrors.clear();
            mOtherExceptions.clear();
            mPartSelectorValidator.clear();
            return true;
        }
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
            // Persistent exceptions are kept apart and do not notify the listener.
            if (exception instanceof PersistentException)
            {
                mPersistentExceptions.add(exception);
            } else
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
        if (!mFormattingErrors.isEmpty())
        {
            mFormattingErrors.clear();
            // Messages are re-shown only when something was actually removed.
            showMessages();
        }
    }

    public void addFormattingErrors(Iterable<Exception> errors)
    {
        for (Exception exception : errors)
        {
            // Expression errors are added without notifying the listener.
            if (exception instanceof AbstractExpressionExecutorException)
            {
                // expression errors are kept with the other exceptions
                mOtherExceptions.add(exception);
            } else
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

    /**
     * Returns the live list; changes by callers affect hasErrors.
     */
    public List<Exception> getFormattingErrors()
    {
        return mFormattingErrors;
    }

    public List<Exception> getOtherExceptions()
    {
        return mOtherExceptions;
    }

    /**
     * Indicates, if the current validation state has been accessed.
     * 
     * @return <code>True</code>, if the validation state has been already accessed, otherwise
     *         <code>false</code>
     */
    protected boolean isValidationStateAccessed()
    {
        return mValidator.isValidationStateAccessed();
    }

    public static interface ExceptionAddedListener
    {
        void onExceptionAdded(Exception error);
    }
}
