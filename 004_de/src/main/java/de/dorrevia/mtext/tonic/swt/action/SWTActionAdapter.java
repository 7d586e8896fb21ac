/*
 * Exposes a module action as a JFace contribution item and keeps the two in step through the apply
 * methods the base adapter calls. Name maps to the item text and description to the tooltip, both
 * on the JFace action. Enabled also goes to the JFace action, while visibility goes to the item
 * itself. Selection, parameter and read-only have no effect.
 */
package de.dorrevia.mtext.tonic.swt.action;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.AbstractActionAdapter;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;

public class SWTActionAdapter extends AbstractActionAdapter
  {
    private final ActionContributionItem mItem;

    public SWTActionAdapter(Action action)
      {
        // Wraps the action in a plain SWTAction; the two-argument form accepts a subclass instead.
        this(action, new SWTAction(action));
      }

    public SWTActionAdapter(Action action, SWTAction swtAction)
      {
        super(action);
        mItem = new ActionContributionItem(swtAction);
        // Runs only after mItem is assigned, because every apply method writes through it.
        initUI();
      }

    public IAction getSWTAction()
      {
        return mItem.getAction();
      }

    public IContributionItem getItem()
      {
        return mItem;
      }

    @Override
    protected void applyName(String value)
      {
        getSWTAction().setText(value);
      }

    @Override
    protected void applyDescription(String value)
      {
        getSWTAction().setToolTipText(value);
      }

    @Override
    protected void applyEnabled(boolean value)
      {
        getSWTAction().setEnabled(value);
      }

    @Override
    protected void applyVisible(boolean value)
      {
        // Visibility belongs to the contribution item rather than to the JFace action.
        mItem.setVisible(value);
      }

    @Override
    protected void applySelected(boolean value)
      {
      }

    @Override
    protected void applyParameter(Object value)
      {
        // values not needed for SWT action adapters
      }

    @Override
    protected void applyReadOnly(boolean value)
      {
      }
  }
