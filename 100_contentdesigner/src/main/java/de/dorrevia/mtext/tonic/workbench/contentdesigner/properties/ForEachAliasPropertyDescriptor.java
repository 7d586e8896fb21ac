/*
 * Text property descriptor for the alias of a for-each loop, shown and editable only when the loop
 * has a script. Without a script the label is blank and no cell editor is offered. With a script
 * but no alias, the label falls back to the alias expression.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.part.ForEach;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class ForEachAliasPropertyDescriptor extends TextPropertyDescriptor
  {
    private ForEach mForEach;

    public ForEachAliasPropertyDescriptor(ForEach forEach, Object id, String displayName)
      {
        super(id, displayName);
        mForEach = forEach;
      }

    @Override
    public ILabelProvider getLabelProvider()
      {
        ILabelProvider lbProvider = super.getLabelProvider();
        // The base text provider is wrapped with the workbench label decorator before the rules
        // below apply.
        return new DecoratingLabelProvider(lbProvider, PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator())
          {
            @Override
            public String getText(Object element)
              {
                if (hasNoForEach())
                  {
                    return "";
                  }
                else if (mForEach != null && (mForEach.getAlias() == null || mForEach.getAlias().isEmpty()))
                  {
                    return mForEach.getAliasExpression();
                  }
                else
                  return super.getText(element);
              }
          };
      }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
      {
        // Returning no editor makes the cell read-only.
        if (hasNoForEach())
          {
            return null;
          }
        else
          return super.createPropertyEditor(parent);
      }

    private boolean hasNoForEach()
      {
        // A null ForEach, a null script and an empty script all count as no loop.
        if (mForEach == null || mForEach.getScript() == null || mForEach.getScript().isEmpty())
          return true;
        else
          return false;
      }
  }
