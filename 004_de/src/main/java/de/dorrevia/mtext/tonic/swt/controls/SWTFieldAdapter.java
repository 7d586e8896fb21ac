/*
 * Base for inline form fields drawn by a single SWT control. It keeps the last bounds and the last
 * converted value, so that calls repeating them do not touch the widget. Subclasses convert model
 * values with toEditorValue and push them and descriptions into the control. User edits come in
 * through setValue, which records the value and runs the base update with CaretFocusContext pushed
 * on the ContextRegistry. An optional selection handler is told about mouse-down on the control
 * and about focus requests.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import java.util.Objects;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public abstract class SWTFieldAdapter<C extends Control, T> extends AbstractFieldAdapter<Object>
{
  private final C mControl;
  private T mCurrentValue;
  private Rectangle mBounds;
  private FieldSelectionHandler mFieldSelectionHandler;

  SWTFieldAdapter(DataNode dataNode, C control)
  {
    super(dataNode);
    mControl = control;
    // initUI runs inside this constructor, before any subclass field initializer or constructor
    // body has run.
    initUI();
  }

  /**
   * When the bounds equal the last ones applied, layout passes that repeat them do not call
   * setBounds again.
   */
  public final void updateBounds(Rectangle bounds)
  {
    if (mBounds == null || !mBounds.equals(bounds))
    {
      mBounds = bounds;
      doSetBounds(bounds);
    }
  }

  protected void doSetBounds(Rectangle bounds)
  {
    mControl.setBounds(bounds);
  }

  protected abstract T toEditorValue(Object value);

  @Override
  public final void applyValue(Object value)
  {
    T converted = toEditorValue(value);
    // While no value is cached, the value is always applied, even when the converted value is
    // null. resetCurrentValue uses this to force the next call through to the control.
    if (mCurrentValue == null || !Objects.equals(mCurrentValue, converted))
    {
      mCurrentValue = converted;
      applyValue(mControl, converted);
    }
  }

  @Override
  protected void setValue(Object value)
  {
    // Caching the user's value means that an echo through applyValue that converts to an equal
    // value does not rewrite the control while the user is editing.
    mCurrentValue = (T) value;
    ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
    try
    {
      super.setValue(value);
    }
    finally
    {
      // The pop is in finally so that the context stack stays balanced even when the base update
      // throws.
      ContextRegistry.getInstance().pop(CaretFocusContext.class);
    }
  }

  @Override
  protected final void applyDescription(String description)
  {
    // A null description leaves the control's previous description in place.
    if (description != null)
    {
      applyDescription(mControl, description);
    }
  }

  @Override
  public void applyEnabled(boolean value)
  {
    mControl.setEnabled(value);
  }

  @Override
  public void focus()
  {
    mControl.forceFocus();
    if (mFieldSelectionHandler != null)
    {
      mFieldSelectionHandler.onFocus();
    }
  }

  @Override
  public void focusSilent()
  {
    // This also notifies the selection handler's onFocus, exactly as focus does.
    focus();
  }

  public C getControl()
  {
    return mControl;
  }

  protected abstract void applyValue(C control, T value);

  protected abstract void applyDescription(C control, String description);

  public void applyFont(Font font)
  {
    // The font must not be null. An equal font skips setFont.
    if (!font.equals(mControl.getFont()))
    {
      mControl.setFont(font);
    }
  }

  public void applyBackgroundColor(Color color)
  {
    mControl.setBackground(color);
  }

  public void dispose()
  {
    mControl.dispose();
  }

  protected void fireFieldSelection()
  {
    if (mFieldSelectionHandler != null)
    {
      mFieldSelectionHandler.onSelect(this);
    }
  }

  public void addSelectionListener(FieldSelectionHandler fieldSelectionHandler)
  {
    // Each call with a non-null handler adds another mouse listener. Because fireFieldSelection
    // reads the field when the event occurs, later replacing the handler, or setting it to null,
    // changes what existing listeners do.
    mFieldSelectionHandler = fieldSelectionHandler;
    if (mFieldSelectionHandler != null)
    {
      getControl().addMouseListener(new MouseListener()
      {
        @Override
        public void mouseUp(MouseEvent e)
        {
        }

        @Override
        public void mouseDown(MouseEvent e)
        {
          fireFieldSelection();
        }

        @Override
        public void mouseDoubleClick(MouseEvent e)
        {
        }
      });
    }
  }

  protected void resetCurrentValue()
  {
    mCurrentValue = null;
  }

  public abstract boolean needRecreate(InlineFieldView fieldView);

  /**
   * onSelect receives the adapter itself as the field.
   */
  public interface FieldSelectionHandler
  {
    void onSelect(Object field);
    void onFocus();
  }
}
