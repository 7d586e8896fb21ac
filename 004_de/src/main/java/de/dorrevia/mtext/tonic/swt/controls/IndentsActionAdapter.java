/*
 * Binds an action whose parameter is an Indents value to a composite of four unit-value spinners,
 * one each for left, right, top and bottom padding. The adapter copies the action's parameter into
 * the spinners when it is constructed and again whenever the action reports a PARAMETER change. It
 * also forwards the enabled state to the composite. Going the other way, a spinner selection or
 * focus loss builds an Indents from all four spinners, stores it as the action's parameter and
 * performs the action. The nested factory creates an entry title in the parent before it creates
 * the composite.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Action adapter for a composite of four spinners (left, right, top, bottom) that allows
 * manipulation of the paddings.
 */
public class IndentsActionAdapter extends AbstractWidgetActionAdapter {

  /**
   * The constructor applies the action's current parameter right after the superclass constructor,
   * so the spinners show the action's value before any property change arrives.
   */
  public IndentsActionAdapter(WidgetFactory widgetFactory, Action action,
      Class resourceAccessor) {
    super(widgetFactory, action, resourceAccessor);
    // initialize action
    applyParameter(getAction().getParameter());
  }

  @Override
  <T extends Widget> Class<T> getWidgetClass() {
    // The cast is unchecked, so callers get the class under whatever Widget subtype they ask for,
    // with no runtime check here.
    return (Class<T>) IndentsComposite.class;
  }

  @Override
  protected void applyParameter(Object newValue) {
    IndentsComposite widget = (IndentsComposite) getWidget();
    // The action code must be an ActionCode, or this cast throws; a null code makes the enum
    // switch throw.
    ActionCode actionCode = (ActionCode) getAction().getActionCode();
    switch (actionCode) {
      case CHANGE_IMAGE_PADDING:
      case CHANGE_PADDING:
        // A null parameter is ignored, so the spinners keep their last values.
        if (newValue != null) {
          widget.setPadding((Indents) newValue);
        }
        // Any action code other than the two padding codes leaves the spinners untouched.
        break;
    }
  }

  @Override
  protected void applyEnabled(boolean enabled) {
    ((IndentsComposite) getWidget()).setEnabled(enabled);
  }

  @Override
  public synchronized <T> void propertyChange(UIElement uiElement, UIElement.Property<T> property,
      T oldValue, T newValue) {
    // Property constants are compared by identity; only PARAMETER changes reach the spinners, and
    // every property is still passed on to the superclass.
    if (property == Action.PARAMETER) {
      applyParameter(newValue);
    }
    super.propertyChange(uiElement, property, oldValue, newValue);
  }

  public static class IndentsWidgetFactory extends
      AbstractWidgetActionAdapter.AbstractWidgetFactory {

    private final I18N mI18n;

    public IndentsWidgetFactory(Composite parent, I18N i18n) {
      super(parent);
      mI18n = i18n;
    }

    @Override
    Widget createWidget(Action action, Composite parent) {
      // The title is created first, so it comes before the composite in the parent's child order.
      createEntryTitle(action, parent, SWT.DEFAULT);
      return new IndentsComposite(parent, SWT.NONE, action, mI18n);
    }
  }

  public static class IndentsComposite extends Composite {

    /**
     * This zero-point floor is set on all four spinners.
     */
    public static final UnitValue SPINNER_MIMINUM_VALUE = UnitValue.valueOf(0.0, UnitValue.Unit.PT);

    public ResourceManager mResourceManager;

    private Action mAction;

    private final Label mLeftLabel;
    private final Label mRightLabel;
    private final Label mTopLabel;
    private final Label mBottomLabel;

    private final UnitValueSpinner mLeftSpinner;
    private final UnitValueSpinner mRightSpinner;
    private final UnitValueSpinner mTopSpinner;
    private final UnitValueSpinner mBottomSpinner;

    /**
     * This field mirrors the last value passed to setEnabled.
     */
    public boolean mIsWidgetEnabled;

    private final I18N mI18n;

    public IndentsComposite(Composite parent, int style, Action action, final I18N i18n) {
      super(parent, style);

      mAction = action;
      mI18n = i18n;
      // The manager is tied to the parent rather than to this composite, so JFace disposes it when
      // the parent is disposed.
      mResourceManager = new LocalResourceManager(JFaceResources.getResources(), parent);

      setLayout(GridLayoutFactory.fillDefaults().spacing(5, 0).create());

      final Composite container = new Composite(this, SWT.NONE);
      // The four columns hold label, spinner, label, spinner, so the first row holds left and
      // right and the second holds top and bottom.
      container.setLayout(GridLayoutFactory.fillDefaults().spacing(5, 10).numColumns(4).create());
      container.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
          .align(SWT.FILL, SWT.CENTER).create());

      final GridDataFactory leftLabelGridDataFactory = GridDataFactory.fillDefaults()
          .grab(false, true).align(SWT.BEGINNING, SWT.CENTER);

      // Only the first-column spinner grabs extra width, which pushes the second label/spinner
      // pair to the end of the row.
      final GridDataFactory leftSpinnerGridDataFactory = GridDataFactory.fillDefaults()
          .grab(true, true).align(SWT.BEGINNING, SWT.CENTER);

      final GridDataFactory rightLabelGridDataFactory = GridDataFactory.fillDefaults()
          .grab(false, true).align(SWT.END, SWT.CENTER);

      final GridDataFactory rightSpinnerGridDataFactory = GridDataFactory.fillDefaults()
          .grab(false, true).align(SWT.END, SWT.CENTER);

      mLeftLabel = new Label(container, SWT.NONE);
      mLeftLabel.setText(mI18n.getString("Property.PADDING.LEFT.NAME"));
      mLeftLabel.setLayoutData(leftLabelGridDataFactory.create());

      mLeftSpinner = new UnitValueSpinner(container, SWT.BORDER, false, false, true);
      mLeftSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
      mLeftSpinner.setLayoutData(leftSpinnerGridDataFactory.create());

      mRightLabel = new Label(container, SWT.NONE);
      mRightLabel.setText(mI18n.getString("Property.PADDING.RIGHT.NAME"));
      mRightLabel.setLayoutData(rightLabelGridDataFactory.create());

      mRightSpinner = new UnitValueSpinner(container, SWT.BORDER, false, false, true);
      mRightSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
      mRightSpinner.setLayoutData(rightSpinnerGridDataFactory.create());

      mTopLabel = new Label(container, SWT.NONE);
      mTopLabel.setText(mI18n.getString("Property.PADDING.TOP.NAME"));
      // Top reuses the left-column factories so that it lines up under left.
      mTopLabel.setLayoutData(leftLabelGridDataFactory.create());

      mTopSpinner = new UnitValueSpinner(container, SWT.BORDER, false, false, true);
      mTopSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
      mTopSpinner.setLayoutData(leftSpinnerGridDataFactory.create());

      mBottomLabel = new Label(container, SWT.NONE);
      mBottomLabel.setText(mI18n.getString("Property.PADDING.BOTTOM.NAME"));
      mBottomLabel.setLayoutData(rightLabelGridDataFactory.create());

      mBottomSpinner = new UnitValueSpinner(container, SWT.BORDER, false, false, true);
      mBottomSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
      mBottomSpinner.setLayoutData(rightSpinnerGridDataFactory.create());

      // One listener serves all four spinners and always reads every side, so a change to one side
      // resends the full Indents.
      final Listener paddingSpinnerSelectionListener = event -> {
        // Only Selection, DefaultSelection and FocusOut build and perform the action; any other
        // event type passed in is ignored.
        switch (event.type) {
          case SWT.Selection:
          case SWT.DefaultSelection:
          case SWT.FocusOut:
            // The Indents constructor takes left, top, right, bottom, which is not the order the
            // spinners were created in; for example left 1, right 2, top 3, bottom 4 gives new
            // Indents(1, 3, 2, 4).
            Indents newIndents = new Indents(mLeftSpinner.getSelection(),
                mTopSpinner.getSelection(), mRightSpinner.getSelection(),
                mBottomSpinner.getSelection());
            // The parameter is set before perform so the action runs with the new indents.
            mAction.setProperty(Action.PARAMETER, newIndents);
            mAction.perform();
            break;
        }
      };

      mLeftSpinner.addListener(SWT.Selection, paddingSpinnerSelectionListener);
      // On focus loss the spinner's own input handling runs first, and the shared listener then
      // builds the action from the resulting selections.
      mLeftSpinner.addListener(SWT.FocusOut, event -> {
        mLeftSpinner.handleInputChange(false);
        paddingSpinnerSelectionListener.handleEvent(event);
      });

      mRightSpinner.addListener(SWT.Selection, paddingSpinnerSelectionListener);
      mRightSpinner.addListener(SWT.FocusOut, event -> {
        mRightSpinner.handleInputChange(false);
        paddingSpinnerSelectionListener.handleEvent(event);
      });

      mTopSpinner.addListener(SWT.Selection, paddingSpinnerSelectionListener);
      mTopSpinner.addListener(SWT.FocusOut, event -> {
        mTopSpinner.handleInputChange(false);
        paddingSpinnerSelectionListener.handleEvent(event);
      });

      mBottomSpinner.addListener(SWT.Selection, paddingSpinnerSelectionListener);
      mBottomSpinner.addListener(SWT.FocusOut, event -> {
        mBottomSpinner.handleInputChange(false);
        paddingSpinnerSelectionListener.handleEvent(event);
      });

      // The composite starts disabled; the adapter turns it on through applyEnabled.
      setEnabled(false);
    }

    /**
     * Each side is written to its own spinner, which is the reverse of the mapping the listener
     * uses.
     */
    public void setPadding(Indents padding) {
      mLeftSpinner.setSelection(padding.getLeft());
      mRightSpinner.setSelection(padding.getRight());
      mTopSpinner.setSelection(padding.getTop());
      mBottomSpinner.setSelection(padding.getBottom());
    }

    @Override
    public void setEnabled(boolean enabled) {
      // Composite.setEnabled is not called, so only the flag and the four spinners change while
      // the labels and container keep their state.
      mIsWidgetEnabled = enabled;

      mLeftSpinner.setEnabled(enabled);
      mRightSpinner.setEnabled(enabled);
      mTopSpinner.setEnabled(enabled);
      mBottomSpinner.setEnabled(enabled);
    }
  }
}
