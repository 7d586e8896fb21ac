/*
 * Attaches each UI modification to the elements it targets, once at construction, and keeps the
 * resulting bindings in a single list. bind() finds target actions by name or by code and
 * parameter, falls back to shortcuts for global or shortcut modifications, and looks up groups by
 * name and dialogs by code. update() runs every binding inside a pushed base context with a
 * validator that records whether the validation-state path was read. It then reports all collected
 * failures in one error dialog.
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

/**
 * Binding context of UI modifications for a current UI
 */
public class UIModificationBinding
{
  /**
   * Holds the action, group and dialog bindings together, in the order bind() creates them.
   * update() and isDynamic() both walk this list.
   */
  private final List<AbstractModificationBinding> mActionBindings = new ArrayList<>();

  public UIModificationBinding(final UI ui, final DialogUIProvider dialogUI, final UIModification modifications)
  {
    // Binding happens only here, so targets added to the UI later are not picked up.
    bind(ui, dialogUI, modifications);
  }

  private void add(final AbstractModificationBinding actionBinding)
  {
    mActionBindings.add(actionBinding);
  }

  public void update(final Controller controller)
  {
    final List<Exception> problems = new ArrayList<>();

    // The base context is pushed before the bindings run and popped in the finally block, so it is
    // restored even if a binding throws.
    controller.pushBaseContext();

    final ValidationStateChecker validationStateChecker = new ValidationStateChecker();
    // The checker is registered for DataValidator while the bindings evaluate. Its constructor
    // resets the validation-state flag, so the flag reflects only this update.
    ContextRegistry.getInstance().push(DataValidator.class, validationStateChecker);

    try
    {
      for (AbstractModificationBinding actionBinding : mActionBindings)
      {
        // Bindings add failures to problems instead of throwing, so one failing binding does not
        // stop the rest.
        actionBinding.update(controller, problems);
      }
    }
    finally
    {
      ContextRegistry.getInstance().remove(DataValidator.class, validationStateChecker);

      ContextRegistry.getInstance().pop(BaseContext.class);
    }

    if (problems.size() > 0)
    {
      final StringBuilder message = new StringBuilder();

      final EditorMessagesService editorMessagesService = EditorMessagesService.Instance.get();
      final Logger logger = StaticLoggerFactory.getLogger(UIModificationBinding.class);

      for (Exception e : problems)
      {
        logger.warn(e.getMessage(), e);
        message.append("\n");
        if (e instanceof ExpressionExecutorException)
        {
          final Expression expression = ((ExpressionExecutorException)e).getExpression();
          if (expression != null)
          {
            String script = expression.getScript();
            // Long scripts are shortened for the message. A 30-character script shows its first 20
            // characters followed by " ...".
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

      // All problems are combined into a single dialog, one per line, after each one has been
      // logged.
      controller.showErrorDialog(editorMessagesService.uiModificationExecution_Failed(message.toString()));
    }
  }

  public class ActionModificationBindingCreator implements Consumer<Action>
  {
    /**
     * Read directly by bind() to tell whether any action in the UI matched.
     */
    private boolean mFound;
    private final ActionModification m;

    public ActionModificationBindingCreator(final ActionModification m)
    {
      this.m = m;
    }

    @Override
    public void accept(final Action action)
    {
      add(new ActionModificationBinding(action, m));
      mFound = true;
    }
  }

  private class PropertyGroupModificationBindingCreator implements Consumer<PropertyGroup>
  {
    private final PropertyGroupModification mModificaton;

    public PropertyGroupModificationBindingCreator(final PropertyGroupModification modificaton)
    {
      mModificaton = modificaton;
    }

    @Override
    public void accept(final PropertyGroup group)
    {
      add(new PropertyGroupModificationBinding(group, mModificaton));
    }
  }

  /**
   * Action modifications are bound first, then group modifications and then dialog modifications.
   */
  private void bind(final UI ui, final DialogUIProvider dialogUI, final UIModification modifications)
  {
    for (ActionModification m : modifications.getActionModifications())
    {
      final ActionModificationBindingCreator creator = new ActionModificationBindingCreator(m);
      findActions(m, ui, creator);

      if (!creator.mFound)
      {
        // When no action matched, only modifications with a shortcut or global setting and an
        // action code are bound. The shortcut action is used if it exists, and otherwise a new
        // Action is created with that code.
        if ((m.getShortcut() != null || m.getGlobal() != null) && m.getActionCode() != null)
        {
          Action action = ui.getShortcuts().findAction(m.getActionCode(), m.getParameter());
          if (action == null)
          {
            action = new Action(null, m.getActionCode());
          }
          add(new ActionModificationBinding(action, m));
        }
      }
    }

    for (PropertyGroupModification m : modifications.getGroupModifications())
    {
      ui.findGroup(m.getName(), new PropertyGroupModificationBindingCreator(m));
    }

    for (DialogModification m : modifications.getDialogModifications())
    {
      // Dialogs that the provider does not return are skipped without error.
      final DialogUI dialog = dialogUI.getDialog((DialogCode)m.getDialogCode(), null);
      if (dialog != null)
      {
        add(new DialogModificationBinding(dialog, m));
      }
    }
  }

  public static void findActions(final ActionModification m, final UI ui, final Consumer<Action> consumer)
  {
    // A name takes priority: when it is set, the action code and parameter are ignored.
    if (m.getName() != null)
    {
      ui.findActions(m.getName(), consumer);
    }
    else
    {
      Object parameter = m.getParameter();
      if (parameter == null)
      {
        // A modification without a parameter is looked up with Action.ANY_PARAMETER instead of
        // null.
        parameter = Action.ANY_PARAMETER;
      }
      ui.findActions(m.getActionCode(), parameter, consumer);
    }
  }

  /**
   * Returns true as soon as one binding is dynamic, and false when there are no bindings.
   */
  public boolean isDynamic()
  {
    for (final AbstractModificationBinding binding : mActionBindings)
    {
      if (binding.isDynamic())
      {
        return true;
      }
    }
    return false;
  }

  private boolean mValidationStateValueAccessed;

  private class ValidationStateChecker extends DataValidator
  {
    public ValidationStateChecker()
    {
      super(null);
      mValidationStateValueAccessed = false;
    }

    /**
     * Records only whether the path was reached and checks no values, so a read of that path is
     * noted during update().
     */
    protected void validate(final DataNode node, final Object value, final List<Object> activeScope)
    {
      if ("Metadata.ValidationState".equals(node.getPath()))
      {
        mValidationStateValueAccessed = true;
      }
    }
  }

  /**
   * Stays false until update() has run, and afterwards reflects only the most recent update.
   */
  public boolean isValidationStateAccessed()
  {
    return mValidationStateValueAccessed;
  }
}
