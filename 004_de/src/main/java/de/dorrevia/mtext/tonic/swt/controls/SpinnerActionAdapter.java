/*
 * Binds an action to an SWT Spinner. The action's VALUES list of minimum, maximum and digit count
 * sets the spinner's range and decimal places, and PARAMETER sets the selection, scaled by
 * 10^digits. User input writes PARAMETER back, as a double when digits exist and as an int
 * otherwise, and then runs the base selection handling. The write-back is wrapped in
 * beginUpdate/endUpdate, and propertyChange ignores changes while updating, so the spinner is not
 * reset from its own value. Selection events are committed only while a mouse button is down, or
 * on DefaultSelection; wheel steps are applied by this class itself.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class SpinnerActionAdapter extends AbstractWidgetActionAdapter
  implements AbstractWidgetActionAdapter.ActionValueUpdater
{
  public SpinnerActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
  {
    super(widgetFactory, action, resourceAccessor);
    initListener();
  }

  void initListener()
  {
    Listener listener = new SpinnerEventListener(this);
    // The spinner may sit inside a title panel, so it is looked up inside the widget rather than
    // taken as the widget itself.
    Spinner spinner = getSpinner();
    spinner.addListener(SWT.MouseDown, listener);
    spinner.addListener(SWT.MouseUp, listener);
    spinner.addListener(SWT.Selection, listener);
    spinner.addListener(SWT.DefaultSelection, listener);
    spinner.addListener(SWT.MouseWheel, listener);
  }

  @Override
  protected void initUI()
  {
    super.initUI();
    if (getWidget() != null)
    {
      Action action = getAction();
      // VALUES must come before PARAMETER, because applyParameter scales by the digit count that
      // applyValues sets.
      applyValues(action.getProperty(Action.VALUES));
      applyParameter(action.getProperty(Action.PARAMETER));
    }
  }

  public Spinner getSpinner()
  {
    return findWidgetClass(getWidget(), Spinner.class);
  }

  @Override
  <T extends Widget> Class<T> getWidgetClass()
  {
    return (Class<T>) Spinner.class;
  }

  @Override
  public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue,
    T newValue)
  {
    if (isUpdating())
    {
      return;
    }

    super.propertyChange(action, property, oldValue, newValue);

    if (Action.VALUES.equals(property))
    {
      List<Object> values = (List<Object>) newValue;
      applyValues(values);
    }
    else if (Action.PARAMETER.equals(property))
    {
      applyParameter(newValue);
    }
  }

  <T> int convertActionParameter(UIElement.Property<T> property, T value, int mul)
  {
    // Scales to integer spinner units: 2.5 with mul 100 gives 250. The product is rounded to the
    // nearest unit.
    return (int) Math.round(((Number) value).doubleValue() * mul);
  }

  void applyValues(List<Object> values)
  {
    // Lists that are null or not exactly three entries long are ignored.
    if (values != null && values.size() == 3)
    {
      Number min = (Number) values.get(0);
      Number max = (Number) values.get(1);
      Number digits = (Number) values.get(2);

      Spinner spinner = getSpinner();
      spinner.setDigits(digits.intValue());
      // Example: minimum 0, maximum 10 and 2 digits give a multiplier of 100 and a raw range of 0
      // to 1000, shown as 0.00 to 10.00. Minimum and maximum are truncated to whole numbers before
      // scaling. The current selection and both increments are kept.
      int mul = (int) Math.pow(10, digits.intValue());
      spinner.setValues(spinner.getSelection(), min.intValue() * mul, max.intValue() * mul,
        digits.intValue(), spinner.getIncrement(), spinner.getPageIncrement());
    }
  }

  @Override
  protected void applyParameter(Object newValue)
  {
    if (newValue == null)
    {
      // A missing parameter sets the raw selection -1 rather than leaving the old value.
      getSpinner().setSelection(-1);
    }
    else
    {
      // A non-null parameter that is not a Number changes nothing.
      if (newValue instanceof Number)
      {
        int digits = getSpinner().getDigits();
        int mul = (int) Math.pow(10, digits);
        int value = convertActionParameter(Action.PARAMETER, newValue, mul);
        getSpinner().setSelection(value);
      }
    }
  }

  @Override
  protected void applyEnabled(boolean value)
  {
    super.applyEnabled(value);
    getSpinner().setEnabled(value);
  }

  /**
   * This is left empty so that selection notices arriving through the base class do nothing. The
   * action is fired only from update, which calls the base implementation directly.
   */
  @Override
  protected void widgetSelected()
  {
  }

  @Override
  public void update()
  {
    beginUpdate();
    try
    {
      int value = getSpinner().getSelection();
      int digits = getSpinner().getDigits();
      if (digits > 0)
      {
        // Example: raw 250 with 2 digits gives PARAMETER 2.5 as a double. With 0 digits, the raw
        // int is stored.
        setActionParameter(value / Math.pow(10, digits));
      }
      else
      {
        setActionParameter(value);
      }

      super.widgetSelected();
    }
    finally
    {
      endUpdate();
    }
  }

  void setActionParameter(double value)
  {
    getAction().setProperty(Action.PARAMETER, value);
  }
  void setActionParameter(int value)
  {
    getAction().setProperty(Action.PARAMETER, value);
  }

  private static class SpinnerEventListener
    extends DefaultControlEventListener<SpinnerActionAdapter>
  {
    /**
     * This is true between mouse-down and mouse-up. Selection events while the button is held,
     * such as arrow clicks, are committed. Keyboard-driven selections wait for DefaultSelection.
     */
    private boolean mPerformUpdate = false;

    SpinnerEventListener(SpinnerActionAdapter updater)
    {
      super(updater);
    }

    @Override
    public void handleEvent(Event event)
    {
      switch (event.type)
      {
        case SWT.MouseDown:
          mPerformUpdate = true;
          break;
        case SWT.MouseUp:
          mPerformUpdate = false;
          break;
        case SWT.Selection:
          if (mPerformUpdate)
          {
            mUpdater.update();
          }
          break;
        case SWT.DefaultSelection:
          mUpdater.update();
          break;
        case SWT.MouseWheel:
          int steps = event.count;
          mUpdater.handleWheelSelection(steps);
          // the wheel step is applied above, so the control must not apply it again
          event.doit = false;
          break;
        default:
      }
    }
  }

  private void handleWheelSelection(int steps)
  {
    Spinner spinner = getSpinner();

    int increment = spinner.getIncrement();
    int selection = spinner.getSelection();
    // Example: selection 5, increment 1 and a wheel count of 3 give 8 before clamping.
    int newSelection = selection + steps * increment;

    // keep the new selection within the spinner's range
    int maximum = spinner.getMaximum();
    if (newSelection > maximum)
    {
      newSelection = maximum;
    }
    int minimum = spinner.getMinimum();
    if (newSelection < minimum)
    {
      newSelection = minimum;
    }
    spinner.setSelection(newSelection);
    // The action is updated right away, because the listener cancels the control's own wheel
    // handling.
    update();
  }

  public static class SpinnerWidgetFactory extends AbstractWidgetFactory
  {
    public SpinnerWidgetFactory(Composite parent)
    {
      super(parent);
    }

    @Override
    Widget createWidget(Action action, Composite parent)
    {
      // The returned panel is the parent itself when no title panel is created. Otherwise the
      // spinner fills the panel horizontally, and the panel is returned as the action's widget.
      Composite panel = createEntryTitle(action, parent, SWT.DEFAULT);
      Spinner spinner = new Spinner(panel, SWT.BORDER);
      GridData gd = new GridData();
      if (panel != parent)
      {
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.CENTER;
        panel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
      }
      gd.grabExcessHorizontalSpace = true;
      // This keeps the spinner at least 60 pixels wide, even when the layout is narrow.
      gd.minimumWidth = 60;
      spinner.setLayoutData(gd);
      return (panel == parent) ? spinner : panel;
    }
  }
}
