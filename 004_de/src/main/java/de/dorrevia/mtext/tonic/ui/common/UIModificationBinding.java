/*
 * Links modification entries for actions, property groups and dialogs to the UI objects they
 * target, and later reapplies them all through update. Construction resolves the targets: actions
 * through the UI's recursive name or code search, groups through findGroup with a callback, and
 * dialogs through the dialog provider. Each match becomes one binding in a single list. update
 * runs every binding under a pushed base context and a temporary validator that records whether
 * the validation-state node was touched, then reports any collected failures in one error dialog.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class UIModificationBinding
{
    /**
     * Turns each group that findGroup reports into its own binding, so one modification can bind
     * several groups of the same name.
     */
    private class PropertyGroupModificationBindingCreator implements Consumer<PropertyGroup>
    {
        private final PropertyGroupModification mModificaton;

        public PropertyGroupModificationBindingCreator(PropertyGroupModification modificaton)
        {
            mModificaton = modificaton;
        }

        @Override
        public void accept(PropertyGroup group)
        {
            add(new PropertyGroupModificationBinding(group, mModificaton));
        }
    }

    public class ActionModificationBindingCreator implements Consumer<Action>
    {
        private final ActionModification modification;
        /**
         * Set as soon as any action is matched. bind reads it to decide whether the shortcut
         * fallback is needed.
         */
        private boolean mFound;

        public ActionModificationBindingCreator(ActionModification modification)
        {
            this.modification = modification;
        }

        @Override
        public void accept(Action action)
        {
            add(new ActionModificationBinding(action, modification));
            mFound = true;
        }
    }

    /**
     * Holds bindings of all three kinds, in the order bind creates them: actions, then groups,
     * then dialogs. update runs them in this order.
     */
    private final List<AbstractModificationBinding> mActionBindings;
    private boolean mValidationStateValueAccessed;

    public UIModificationBinding(UI ui, DialogUIProvider dialogUI, UIModification modifications)
    {
        mActionBindings = new ArrayList<>();
        bind(ui, dialogUI, modifications);
    }

    private void add(AbstractModificationBinding actionBinding)
    {
        mActionBindings.add(actionBinding);
    }

    public void update(Controller controller)
    {
        // Collects the failures the bindings add, so that all of them are reported together after
        // the loop.
        List<Exception> problems = new ArrayList<Exception>();

        controller.pushBaseContext();
        // Creating the checker resets the accessed flag, so isValidationStateAccessed reflects
        // only this run.
        ValidationStateChecker validationStateChecker = new ValidationStateChecker();
        ContextRegistry.getInstance().push(DataValidator.class, validationStateChecker);
    try
    {
        for (AbstractModificationBinding actionBinding : mActionBindings)
        {
            actionBinding.update(controller, problems);
        }
    }
    finally
    {
        // Runs even if a binding throws, so neither the validator nor the BaseContext entry stays
        // on the registry.
        ContextRegistry.getInstance().remove(DataValidator.class, validationStateChecker);
        ContextRegistry.getInstance().pop(BaseContext.class);
    }

        if (problems.size() > 0)
        {
            StringBuilder message = new StringBuilder();
            EditorMessagesService editorMessagesService = EditorMessagesService.Instance.get();
            Logger logger = StaticLoggerFactory.getLogger(UIModificationBinding.class);
            for (Exception e : problems)
            {
                logger.warn(e.getMessage(), e);
                message.append("\n");
                if (e instanceof ExpressionExecutorException)
                {
                    Expression expression = ((ExpressionExecutorException) e).getExpression();
                    if (expression != null)
                    {
                        String script = expression.getScript();
                        // A long script is cut to its first 20 characters plus " ...". For
                        // example, a 30-character script shows characters 1 to 20 followed by "
                        // ...".
                        if (script.length() > 20)
                        {
                            script = script.substring(0, 20) + " ...";
                        }
                        message.append(editorMessagesService.uiModificationExecution_FailedInScript(script));
                        message.append(" ");
                    }
                }
                message.append(e.getMessage());
            }
            // All failures appear in one dialog, each on its own line, with the script prefix only
            // for expression failures that carry an expression.
            controller.showErrorDialog(editorMessagesService.uiModificationExecution_Failed(message.toString()));
        }
    }


    private void bind(UI ui, DialogUIProvider dialogUI, UIModification modifications)
    {
        for (ActionModification modification : modifications.getActionModifications())
        {
            ActionModificationBindingCreator creator = new ActionModificationBindingCreator(modification);
            findActions(modification, ui, creator);
            // With no match in the UI, a binding is still made only when the modification has a
            // shortcut or global setting and an action code.
            if (!creator.mFound)
            {
                if (modification.getShortcut() != null || modification.getGlobal() != null)
                {
                    if (modification.getActionCode() != null)
                    {
                        // Here a null parameter is passed as it is, unlike findActions, which
                        // widens it to ANY_PARAMETER. If the shortcuts lack the action, a new one
                        // is built from the code alone.
                        Action action = ui.getShortcuts().findAction(modification.getActionCode(), modification.getParameter());
                        if (action == null)
                        {
                            action = new Action<>(null, modification.getActionCode());
                        }
                        add(new ActionModificationBinding(action, modification));
                    }
                }
            }
        }
        for (PropertyGroupModification modification : modifications.getGroupModifications())
        {
            ui.findGroup(modification.getName(), new PropertyGroupModificationBindingCreator(modification));
        }
        for (DialogModification modification : modifications.getDialogModifications())
        {
            // If the provider returns no dialog, the modification is skipped without a binding.
            DialogUI dialog = dialogUI.getDialog((DialogCode) modification.getDialogCode(), null);
            if (dialog != null)
            {
                add(new DialogModificationBinding(dialog, modification));
            }
        }
    }

    /**
     * A set name takes precedence over code and parameter. A null parameter is replaced with
     * Action.ANY_PARAMETER before matching.
     */
    public static void findActions(ActionModification modification, UI ui, Consumer<Action> consumer)
    {
        if (modification.getName() != null)
        {
            ui.findActions(modification.getName(), consumer);
        } else
        {
            Object parameter = modification.getParameter();
            if (parameter == null)
                parameter = Action.ANY_PARAMETER;
            ui.findActions(modification.getActionCode(), parameter, consumer);
        }
    }

    /**
     * True as soon as any binding reports dynamic, and false when there are no bindings.
     */
    public boolean isDynamic()
    {
        for (AbstractModificationBinding binding : mActionBindings)
        {
            if (binding.isDynamic())
                return true;
        }
        return false;
    }

    /**
     * Registered only during update. It rejects nothing and only notes whether the node at path
     * Metadata.ValidationState was validated.
     */
    private class ValidationStateChecker extends DataValidator
    {
        public ValidationStateChecker()
        {
            super(null);
            mValidationStateValueAccessed = false;
        }

        @Override
        protected void validate(DataNode node, Object value, List<Object> activeScope)
        {
            if ("Metadata.ValidationState".equals(node.getPath()))
            {
                mValidationStateValueAccessed = true;
            }
        }
    };

    /**
     * False until an update validates that node. Each update starts again from false.
     */
    public boolean isValidationStateAccessed()
    {
        return mValidationStateValueAccessed;
    }

}
