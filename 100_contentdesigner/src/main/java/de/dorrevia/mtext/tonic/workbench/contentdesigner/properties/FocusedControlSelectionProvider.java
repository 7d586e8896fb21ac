/*
 * Base for selection sources that each belong to one control and one page panel of the content
 * designer. Subclasses provide getSelection, and isFocusControl tells whether the bound control
 * currently has focus. The owning ContentDesignerSelectionProvider is attached later through the
 * package-private setOwner, so getOwner returns null until then.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public abstract class FocusedControlSelectionProvider
  {
    private final Control mFocusControl;
    private ContentDesignerSelectionProvider mOwner;
    private ContentDesignerPage.PagePanel mPagePanel;

    FocusedControlSelectionProvider(Control focusControl, ContentDesignerPage.PagePanel pagePanel)
      {
        mFocusControl = focusControl;
        mPagePanel = pagePanel;
      }

    public boolean isFocusControl()
      {
        return mFocusControl.isFocusControl();
      }

    public abstract ISelection getSelection();

    public ContentDesignerSelectionProvider getOwner()
      {
        return mOwner;
      }

    void setOwner(ContentDesignerSelectionProvider owner)
      {
        mOwner = owner;
      }

    public ContentDesignerPage.PagePanel getPagePanel()
      {
        return mPagePanel;
      }
  }
