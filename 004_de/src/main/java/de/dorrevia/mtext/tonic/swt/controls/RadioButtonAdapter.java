package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * An SWT adapter to tightly couple the selection state of radiobuttons with the value of a data
 * node.
 */
public class RadioButtonAdapter extends SWTFieldAdapter<Button, Object> {

  private final Point mIconSize;

  private final String mGroup;

  /**
   * Constructor.
   * 
   * @param dataNode the data node
   * @param parent the parent composite
   * @param buttonValue the button value
   * @param group the group
   */
  RadioButtonAdapter(final DataNode dataNode, final Composite parent, final Object buttonValue,
      final String group) {
    super(dataNode, createButton(parent, buttonValue));
    mGroup = group;
    // The natural size is measured once, and doSetBounds always uses it.
    mIconSize = getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
    getControl().addSelectionListener(new SelectionListener() {

      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e) {
        final Button btn = (Button) e.widget;
        if (btn.getSelection()) {
          // Selecting a button writes its value to the data node. The other buttons follow through
          // applyValue.
          final Object buttonValue = getButtonValue();
          setValue(buttonValue);
        }
        else {
          // a deselected button is switched back on
          btn.setSelection(true);
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetDefaultSelected(final SelectionEvent e) {
        widgetSelected(e);
      }
    });
  }

  /**
   * Creates the button.
   * 
   * @param parent the parent composite
   * @param buttonValue the button value
   * @return the radio button with the button value as data
   */
  public static Button createButton(final Composite parent, final Object buttonValue) {
    final Button button = new Button(parent, SWT.RADIO);
    // store the button value in the data property
    button.setData(buttonValue);
    return button;
  }

  /**
   * Sets the value.
   * 
   * @param widget the radio button
   * @param value the new value
   */
  @Override
  protected void applyValue(final Button widget, final Object value) {
    final Object buttonValue = getButtonValue();
    // Objects.equals allows null, so a button whose value is null is selected when the value is
    // null.
    widget.setSelection(Objects.equals(buttonValue, value));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object toEditorValue(final Object value) {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doSetBounds(final Rectangle bounds) {
    // fit button to the specified position and size
    bounds.y = bounds.y + bounds.height - mIconSize.y;
    bounds.width = mIconSize.x;
    bounds.height = mIconSize.y;
    super.doSetBounds(bounds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void applyDescription(final Button widget, final String value) {
    // nothing to be done here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getGroup() {
    return mGroup;
  }

  /**
   * @return the value associated with this button
   */
  Object getButtonValue() {
    return getControl().getData();
  }

  /**
   * @param buttonValue the new value
   */
  void setButtonValue(final Object buttonValue) {
    getControl().setData(buttonValue);
    resetCurrentValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean needRecreate(final InlineFieldView view) {
    return false;
  }
}
