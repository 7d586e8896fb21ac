package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An abstract class for contribution items to be added to a toolbar to adapt commands and their
 * presentation to a combobox.
 */
public abstract class ComboContributionItem extends ContributionItem
{
  /**
   * True only while handleWidgetSelected dispatches to handleWidgetDefaultSelected. This lets
   * subclasses tell a combo selection apart from other calls.
   */
  protected boolean mForceSetText;

  protected String[] mStrings;

  protected Combo mCombo;

  protected Label mLabel;

  protected Composite mComposite;

  protected ToolItem mToolItem;

  protected IPartService mService;

  protected IPartListener mPartListener;

  protected MarkingDesignerEditor mEditor;

  private String mLabelText;

  /**
   * Constructs a new combo contribution item with the given (plugin) identifier, using the given
   * part service and with the (localized) Text-label to be shown on the button-item.
   * 
   * @param id
   *          The contribution item identifier within the toolbar.
   * @param partService
   *          The workbench part service to add and remove part listeners to/from it.
   * @param comboItems
   *          The string array of items to be shown inside the combo.
   * @param labelText
   *          The label of the button-item.
   */
  public ComboContributionItem(String id, IPartService partService,
      final String[] comboItems, String labelText)
  {
    super(id);
    mStrings = comboItems;
    mLabelText = labelText;
    mService = partService;

    // Checked after the fields are assigned, but before the listener is registered on the service.
    Assert.isNotNull(partService);

    mPartListener = new IPartListener()
    {
      // Only fills an empty editor slot: the first activated or opened MarkingDesignerEditor is
      // kept. Later editors do not replace it, and closing it clears the slot.
      public void partActivated(IWorkbenchPart part)
      {
        if (mEditor == null && part instanceof MarkingDesignerEditor)
        {
          setEditor((MarkingDesignerEditor) part);
        }
      }

      public void partBroughtToTop(IWorkbenchPart part)
      {}

      public void partClosed(IWorkbenchPart part)
      {
        if (part == mEditor)
        {
          setEditor(null);
        }
      }

      public void partDeactivated(IWorkbenchPart part)
      {}

      public void partOpened(IWorkbenchPart part)
      {
        if (mEditor == null && part instanceof MarkingDesignerEditor)
        {
          setEditor((MarkingDesignerEditor) part);
        }
      }
    };
    // Registered for the item's lifetime and removed again in dispose().
    mService.addPartListener(mPartListener);
  }

  /**
   * Creates the control representing this item in a toolbar.
   * 
   * @param parent
   *          The view part in which the item will be displayed.
   * @return The control representating the item on a toolbar.
   */
  protected Control createControl(Composite parent)
  {
    mComposite = new Composite(parent, SWT.NONE);

    GridLayout gridLayout = new GridLayout();

    gridLayout.numColumns = 2;
    gridLayout.horizontalSpacing = 5;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;

    mComposite.setLayout(gridLayout);

    mLabel = new Label(mComposite, SWT.NONE);
    mCombo = new Combo(mComposite, SWT.READ_ONLY);

    GridData gridData = new GridData();
    gridData.grabExcessVerticalSpace = true;
    gridData.verticalAlignment = GridData.CENTER;

    mCombo.setLayoutData(gridData);

    mCombo.addSelectionListener(new SelectionListener()
    {
      public void widgetSelected(SelectionEvent e)
      {
        handleWidgetSelected(e);
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
        handleWidgetDefaultSelected(e);
      }
    });

    mCombo.addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
      // do nothing
      }

      public void focusLost(FocusEvent e)
      {
        // Leaving the combo resynchronises it without forcing the text.
        refresh(false);
      }
    });

    mLabel.setText(mLabelText);
    mLabel.setSize(mLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    mCombo.setItems(mStrings);
    mCombo.setSize(mCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    // The label width plus the combo width, at the combo's height.
    mComposite.setSize(mLabel.getSize().x + mCombo.getSize().x,
        mCombo.getSize().y);
    // mToolItem exists only in a toolbar, which is why fill(ToolBar) creates it before calling
    // createControl. The width is the composite's preferred width plus 5 pixels.
    if (mToolItem != null)
      mToolItem.setWidth(mComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x + 5);
    // Forced once, so the new combo shows the current value immediately.
    refresh(true);

    return mComposite;
  }

  /**
   * Disposes this contribution item: releases the widget references, removes the partListener from
   * the workbench part service and resets the editor.
   */
  public void dispose()
  {
    // The listener is nulled below, so a second dispose() returns here and does nothing.
    if (mPartListener == null)
      return;
    mCombo = null;
    mLabel = null;
    mComposite = null;
    mService.removePartListener(mPartListener);
    mPartListener = null;
    mService = null;
    setEditor(null);

    super.dispose();
  }

  /**
   * Handles the selection of one of the strings in the combo.
   * 
   * @param event
   *          The selection event.
   */
  protected abstract void handleWidgetDefaultSelected(SelectionEvent event);

  /**
   * Handles the selection of one of the strings in the combo. Flags mForceSetText while the
   * selection is handled.
   * 
   * @param event
   *          The selection event.
   */

  protected void handleWidgetSelected(SelectionEvent event)
  {
    mForceSetText = true;
    handleWidgetDefaultSelected(event);
    mForceSetText = false;
  }

  /**
   * Refreshes the content: updates the combo.
   * 
   * @param force
   *          Whether the text has to be set in any case.
   */
  protected abstract void refresh(boolean force);

  /**
   * Computes the width of the given control.
   * 
   * @see ComboContributionItem#fill(ToolBar, int)
   * @param control
   *          The control to compute the size hint for
   * @return int The computed size
   */
  protected int computeWidth(Control control)
  {
    return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
  }

  /**
   * @see org.eclipse.jface.action.IContributionItem#fill(Composite)
   */
  public final void fill(Composite parent)
  {
    createControl(parent);
  }

  /**
   * @see org.eclipse.jface.action.IContributionItem#fill(Menu, int)
   */
  public final void fill(Menu parent, int index)
  {
    // Menus are unsupported, and this assertion always fails.
    Assert.isTrue(false, "Can't add a control to a menu"); //$NON-NLS-1$
  }

  /**
   * @see org.eclipse.jface.action.IContributionItem#fill(ToolBar, int)
   */
  public void fill(ToolBar parent, int index)
  {
    // A SEPARATOR tool item is the style that can host an arbitrary control.
    mToolItem = new ToolItem(parent, SWT.SEPARATOR, index);

    Control control = createControl(parent);

    mToolItem.setControl(control);
  }

  /**
   * Expects Editor, if editor == null the partService tries to get one.
   * 
   * @param editor
   *          The Editor to be set.
   */
  public void setEditor(MarkingDesignerEditor editor)
  {
    // A plain setter. Passing null detaches the editor, so the part listener may then attach the
    // next activated or opened editor.
    mEditor = editor;
  }

}
