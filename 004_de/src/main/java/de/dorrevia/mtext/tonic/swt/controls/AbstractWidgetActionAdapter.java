/*
 * Binds a module action to an SWT widget built by a WidgetFactory, routing the widget's selection,
 * default-selection and dispose events back into the base adapter's handlers. initUI creates the
 * widget when the factory allows invisible creation or the action is visible. applyVisible later
 * creates, hides or disposes the widget as visibility changes. Concrete adapters name the widget
 * class they work with, and findWidgetClass finds it inside composites or tool items, so the
 * created widget may wrap the real control. Selection handling runs with a caret focus context
 * pushed.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.ui.common.AbstractActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public abstract class AbstractWidgetActionAdapter extends AbstractActionAdapter implements Listener
  {
    private final WidgetFactory mWidgetFactory;
    private Widget mWidget;
    private final Class mResourceAccessor;
    /**
     * Nesting depth of beginUpdate/endUpdate pairs; every beginUpdate needs a matching endUpdate,
     * or isUpdating stays true.
     */
    private int mUpdating;

    public AbstractWidgetActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
      {
        super(action);
        mResourceAccessor = resourceAccessor;
        mWidgetFactory = widgetFactory;
        // Called only after both fields are set, because initUI reads the factory and createWidget
        // depends on it.
        initUI();
      }

    @Override
    protected void initUI()
      {
        // A factory whose isCreateInvisible returns false gets no widget for a hidden action, so
        // mWidget stays null until applyVisible(true).
        if (mWidget == null && (mWidgetFactory.isCreateInvisible() || getAction().isVisible()))
          {
            mWidget = createWidget();
          }
        super.initUI();
      }

    public void handleEvent(Event event)
      {
        // Each handled type goes to the base-class handler of the same kind; other event types are
        // ignored.
        switch (event.type)
          {
          case SWT.Selection:
            widgetSelected();
            break;
          case SWT.DefaultSelection:
            widgetDefaultSelected();
            break;
          case SWT.Dispose:
            widgetDisposed();
            break;
          default:
            break;
          }
      }

    public Widget getWidget()
      {
        return mWidget;
      }

    Image getImageResource(String path)
      {
        // A null or empty path yields no image; otherwise IconManager loads it using the resource
        // accessor class.
        if (path != null && !path.isEmpty())
          {
            return IconManager.getInstance().getImage(mResourceAccessor, path);
          }
        return null;
      }

    @Override
    protected void applyName(String value)
      {
        // ignore, can be handled by the concrete widget in an inherited method
      }

    @Override
    protected void applyDescription(String value)
      {
        // ignore, can be handled by the concrete widget in an inherited method
      }

    @Override
    protected void applyEnabled(boolean value)
      {
        // no generic handling
      }

    @Override
    protected void applySelected(boolean value)
      {
        // no generic handling
      }

    @Override
    protected void applyVisible(boolean value)
      {
        if (value)
          {
            // This covers a widget that was never created because the action was hidden, and one
            // disposed by an earlier hide. initUI runs again so subclass setup, such as refilling
            // combo items, reaches the new widget.
            if (mWidget == null)
              {
                mWidget = createWidget();
                initUI();
              }
            else
              {
                if (mWidget instanceof Control)
                  {
                    ((Control) mWidget).setVisible(true);
                  }
              }
          }
        else
          {
            // Controls are only hidden and can be shown again. Other widgets, such as tool items,
            // which have no visibility flag, are disposed and rebuilt on the next show.
            if (mWidget instanceof Control)
              {
                ((Control) mWidget).setVisible(false);
              }
            else if (mWidget != null)
              {
                mWidget.dispose();
                mWidget = null;
              }
          }
      }

    @Override
    protected void applyParameter(Object value)
      {
        // ignore, can be handled by the concrete widget in an inherited method
      }

    @Override
    protected void applyReadOnly(boolean value)
      {
        // ignore, can be handled by the concrete widget in an inherited method
      }

    final Widget createWidget()
      {
        // The listeners go on the widget of getWidgetClass found inside the factory result, while
        // getWidget returns the result itself.
        Widget result = mWidgetFactory.createWidget(getAction());
        Widget target = findWidgetClass(result, getWidgetClass());
        target.addListener(SWT.Selection, this);
        target.addListener(SWT.DefaultSelection, this);
        target.addListener(SWT.Dispose, this);
        return result;
      }

    void beginUpdate()
      {
        mUpdating++;
      }

    void endUpdate()
      {
        mUpdating--;
      }

    boolean isUpdating()
      {
        if (mUpdating > 0)
          {
            return true;
          }
        return false;
      }

    abstract <T extends Widget> Class<T> getWidgetClass();

    public <T extends Widget> T findWidget()
      {
        // Returns null while no widget exists.
        return findWidgetClass(getWidget(), getWidgetClass());
      }

    <T extends Widget> T findWidgetClass(Widget widget, Class<T> clazz)
      {
        if (widget == null)
          {
            return null;
          }
        // Depth-first search: the widget itself first, then each child in order, descending into a
        // child composite before moving on to the next sibling; the first match wins.
        if (clazz.isAssignableFrom(widget.getClass()))
          {
            return (T) widget;
          }
        else if (widget instanceof Composite)
          {
            for (Control control : ((Composite) widget).getChildren())
              {
                if (clazz.isAssignableFrom(control.getClass()))
                  {
                    return (T) control;
                  }
                if (control instanceof Composite)
                  {
                    T result = findWidgetClass(control, clazz);
                    if (result != null)
                      {
                        return result;
                      }
                  }
              }
          }
        // A ToolItem is not a Composite, so a control embedded in a tool item is reached only
        // here, through getControl.
        if (widget instanceof ToolItem)
          {
            return findWidgetClass(((ToolItem) widget).getControl(), clazz);
          }
        return null;
      }

    /**
     * Maps both Selection and DefaultSelection to one update call, so both kinds of selection are
     * handled alike.
     */
    static class DefaultControlEventListener<T extends ActionValueUpdater> implements Listener
      {
        protected final T mUpdater;

        DefaultControlEventListener(T updater)
          {
            mUpdater = updater;
          }

        @Override
        public void handleEvent(Event event)
          {
            switch (event.type)
              {
              case SWT.Selection:
              case SWT.DefaultSelection:
                mUpdater.update();
                break;
              default:
                break;
              }
          }
      }

    interface ActionValueUpdater
      {
        void update();

        /**
         * Updaters that do not override this report false.
         */
        default boolean isUpdatingValue()
          {
            return false;
          }
      }

    abstract static class AbstractWidgetFactory implements WidgetFactory
      {
        private final Composite mParent;

        AbstractWidgetFactory(Composite parent)
          {
            mParent = parent;
          }

        @Override
        public final Widget createWidget(Action action)
          {
            // Every widget from this factory is created under the parent given at construction.
            Widget widget = createWidget(action, mParent);
            return widget;
          }

        @Override
        public boolean isCreateInvisible()
          {
            // Widgets are created even for hidden actions and can then be hidden as controls.
            return true;
          }

        abstract Widget createWidget(Action action, Composite parent);
      }

    abstract static class AbstractToolbarWidgetFactory implements WidgetFactory
      {
        private final Toolbar mToolbar;
        private final ToolBar mSwtToolbar;
        private final int mControlStyle;

        AbstractToolbarWidgetFactory(Toolbar toolbar, ToolBar swtToolbar, int controlStyle)
          {
            mToolbar = toolbar;
            mSwtToolbar = swtToolbar;
            mControlStyle = controlStyle;
          }

        @Override
        public final Widget createWidget(Action action)
          {
            return createWidget(mSwtToolbar, mControlStyle, getActionIndex(action));
          }

        abstract Widget createWidget(ToolBar toolBar, int style, int index);

        private int getActionIndex(Action action)
          {
            // return SWT index of the action, take care of invisible actions
            int index = 0;
            for (Action a : mToolbar)
              {
                if (a == action) // must be same object, not value with same type/id
                  {
                    break;
                  }
                else if (a == null || a.isVisible())
                  {
                    ++index;
                  }
              }
            return index;
          }

        @Override
        public boolean isCreateInvisible()
          {
            // Hidden actions get no tool item, which keeps the indices from getActionIndex in line
            // with the items actually present.
            return false;
          }
      }

    static Composite createEntryTitle(Action action, Composite parent, int titleWidth)
      {
        // Without a TITLE, the parent is returned unchanged and no wrapper is created.
        if (action.getProperty(Action.TITLE) != null)
          {
            Composite result = new Composite(parent, SWT.NONE);
            // Two columns with zero margins: the label fills the first cell, and the next control
            // created in the returned composite falls into the second.
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            result.setLayout(layout);

            Label title = new Label(result, SWT.LEFT | SWT.SINGLE);
            title.setAlignment(SWT.LEFT);
            title.setVisible(true);
            title.setText(action.getProperty(Action.TITLE));
            GridData data = new GridData();
            // A width hint of titleWidth gives all titles created with the same argument the same
            // column width.
            data.widthHint = titleWidth;
            title.setLayoutData(data);
            return result;
          }
        return parent;
      }

    @Override
    protected void widgetSelected()
      {
        // The caret focus context is pushed only while the base selection handling runs and is
        // popped in finally, so the registry stays balanced even when the handling throws.
        ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
        try
          {
            super.widgetSelected();
          }
        finally
          {
            ContextRegistry.getInstance().pop(CaretFocusContext.class);
          }
      }
  }
