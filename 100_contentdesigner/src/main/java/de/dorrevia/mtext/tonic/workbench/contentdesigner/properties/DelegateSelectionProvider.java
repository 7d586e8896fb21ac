/*
 * Adapts any JFace selection provider into a focus-tracked source. The selection is read straight
 * from the delegate, and delegate changes are forwarded to the owning
 * ContentDesignerSelectionProvider only while the given control has focus.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Control;

public class DelegateSelectionProvider extends FocusedControlSelectionProvider
  {
    private final ISelectionProvider mDelegate;

    public DelegateSelectionProvider(Control focusControl, ISelectionProvider delegate, ContentDesignerPage.PagePanel pagePanel)
      {
        super(focusControl, pagePanel);
        mDelegate = delegate;

        mDelegate.addSelectionChangedListener(new ISelectionChangedListener()
          {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
              {
                // Changes arriving while the control is unfocused are ignored, so only the control
                // holding focus drives the owner. The owner comes from setOwner and must be set
                // before the delegate fires.
                if (isFocusControl())
                  {
                    getOwner().fireSelectionChanged();
                  }
              }
          });
      }

    @Override
    public ISelection getSelection()
      {
        return mDelegate.getSelection();
      }
  }
