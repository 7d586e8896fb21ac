/*
 * Keeps a combo-like widget in step with an action's VALUES list and its PARAMETER. The item list
 * is rebuilt from VALUES, and the selected index follows PARAMETER by matching each entry's
 * property value. A user selection writes the chosen entry's property value back to PARAMETER
 * before the base selection handling runs. Subclasses supply only the four item operations, and
 * their items must keep the order of VALUES, because indices are used in both directions.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.util.List;

import org.eclipse.swt.widgets.Control;

abstract class AbstractComboActionAdapter extends AbstractWidgetActionAdapter
  {
    public AbstractComboActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
      {
        super(widgetFactory, action, resourceAccessor);
      }

    @Override
    protected void applyEnabled(boolean value)
      {
        ((Control) findWidget()).setEnabled(value);
      }

    @Override
    protected void initUI()
      {
        super.initUI();
        // The widget can be absent when the factory skips hidden actions; the first fill then
        // happens when applyVisible creates the widget and runs initUI again.
        if (getWidget() != null)
          {
            Action action = getAction();
            applyValues(action.getProperty(Action.VALUES));
            applyValue(action.getProperty(Action.PARAMETER));
          }
      }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
      {
        super.propertyChange(action, property, oldValue, newValue);
        if (Action.VALUES.equals(property))
          {
            List<Object> values = (List<Object>) newValue;
            applyValues(values);
          }
        else if (Action.PARAMETER.equals(property))
          {
            applyValue(newValue);
          }
      }

    void applyValues(List<Object> values)
      {
        // Items are cleared first, so a null list leaves the widget empty.
        removeAllItems();
        if (values != null)
          {
            for (int i = 0; i < values.size(); i++)
              {
                addItem((UIPropertyValue) values.get(i));
              }
            // restore selection
            applyValue(getAction().getProperty(Action.PARAMETER));
          }
      }

    void applyValue(Object newValue)
      {
        if (newValue == null)
          {
            selectItem(-1);
          }
        else
          {
            List<Object> values = getAction().getProperty(Action.VALUES);
            if (values != null && !values.isEmpty())
              {
                for (int i = 0; i < values.size(); i++)
                  {
                    UIPropertyValue value = (UIPropertyValue) values.get(i);
                    // Matches with equals on property values: with VALUES [a→1, b→2], newValue 2
                    // selects index 1, while 3 falls through to -1.
                    if (value.getPropertyValue().equals(newValue))
                      {
                        // found value to select
                        selectItem(i);
                        return;
                      }
                  }
              }
            // No match, or no VALUES at all, clears the selection with index -1.
            selectItem(-1);
          }
      }

    abstract void removeAllItems();

    abstract void addItem(UIPropertyValue value);

    abstract void selectItem(int index);

    abstract int getSelectedItemIndex();

    @SuppressWarnings("unchecked")
    @Override
    protected void widgetSelected()
      {
        int selectionIndex = getSelectedItemIndex();
        UIPropertyValue value = null;
        List<Object> actionValues = getAction().getProperty(Action.VALUES);
        // Index -1, or an index past the end of VALUES, leaves value null, so nothing is written
        // and the base handling does not run.
        if (selectionIndex > -1 && actionValues != null && actionValues.size() > selectionIndex)
          {
            value = (UIPropertyValue) actionValues.get(selectionIndex);
          }
        if (value != null)
          {
            // PARAMETER is set first, so it already holds the new value when the base selection
            // handling runs.
            getAction().setProperty(Action.PARAMETER, value.getPropertyValue());
            super.widgetSelected();
          }
      }
  }
