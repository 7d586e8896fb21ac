/*
 * Drives an SWT Button from an action. The factory builds a button with a fixed style under a
 * given parent. The overrides map name, enabled and selection onto the button found inside the
 * widget, and the small icon is set once at construction.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class ButtonActionAdapter extends AbstractWidgetActionAdapter
  {
    public static class ButtonWidgetFactory extends AbstractWidgetActionAdapter.AbstractWidgetFactory
      {
        private final int mStyle;

        public ButtonWidgetFactory(Composite parent, int style)
          {
            super(parent);
            mStyle = style;
          }

        @Override
        Widget createWidget(Action action, Composite parent)
          {
            return new Button(parent, mStyle);
          }
      }

    public ButtonActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
      {
        super(widgetFactory, action, resourceAccessor);
        // Runs after the base constructor has had the chance to create the widget through the
        // factory.
        applyIcon(action.getProperty(Action.SMALL_ICON));
      }

    Button getButton()
      {
        return findWidgetClass(getWidget(), Button.class);
      }

    @Override
    <T extends Widget> Class<T> getWidgetClass()
      {
        // Double cast through the raw Class to fit the generic return type.
        return (Class<T>) (Class) Button.class;
      }

    @Override
    protected void applyEnabled(boolean value)
      {
        getButton().setEnabled(value);
      }

    @Override
    protected void applyName(String value)
      {
        getButton().setText(value);
      }

    @Override
    protected void applySelected(boolean value)
      {
        // Has a visible effect for check, radio or toggle style buttons.
        getButton().setSelection(value);
      }

    void applyIcon(String path)
      {
        getButton().setImage(getImageResource(path));
      }
  }
