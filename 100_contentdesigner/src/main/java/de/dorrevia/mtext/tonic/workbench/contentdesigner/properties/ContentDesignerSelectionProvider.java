/*
 * Acts as a single selection provider for the content designer page by delegating to several
 * focus-aware providers. getSelection takes the selection of the delegate whose control has focus;
 * failing that, the delegate of the page's last active panel; otherwise it returns an empty
 * selection. Selections from the UI contribution editor are mapped to model objects through the
 * root object. setSelection ignores its input, and listeners are notified only through the
 * explicit fire methods. The constructor makes this provider the owner of each delegate.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IContentDesignerSelection;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class ContentDesignerSelectionProvider implements ISelectionProvider {

  /**
   * Order matters: the first focused delegate, or the first one matching the last active panel,
   * wins.
   */
  private final ArrayList<FocusedControlSelectionProvider> mDelegates =
      new ArrayList<FocusedControlSelectionProvider>();
  private List<ISelectionChangedListener> mListeners = new ArrayList<ISelectionChangedListener>();
  private AbstractElementObject mRootObject;
  private ContentDesignerPage mContentDesignerPage = null;

  public ContentDesignerSelectionProvider(final ContentDesignerPage contentDesignerPage,
      FocusedControlSelectionProvider... delegates) {
    mContentDesignerPage = contentDesignerPage;
    for (FocusedControlSelectionProvider delegate : delegates) {
      mDelegates.add(delegate);
      delegate.setOwner(this);
    }
  }

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    mListeners.add(listener);
  }

  public static class StructureTreePropertiesSelection extends StructuredSelection
      implements IContentDesignerSelection {

    public StructureTreePropertiesSelection(List<AbstractObject> list) {
      super(list);
    }

    /**
     * Equal only when the elements match and the other object is also a
     * StructureTreePropertiesSelection, which keeps it distinct from an editor selection with the
     * same elements.
     */
    public boolean equals(Object o) {
      if (super.equals(o)) {
        return o instanceof StructureTreePropertiesSelection;
      }
      return false;
    }
  }

  public static class EditorPropertiesSelection extends StructuredSelection
      implements IContentDesignerSelection {

    public EditorPropertiesSelection(List<AbstractObject> list) {
      super(list);
    }

    /**
     * Same rule as above, restricted to EditorPropertiesSelection.
     */
    public boolean equals(Object o) {
      if (super.equals(o)) {
        return o instanceof EditorPropertiesSelection;
      }
      return false;
    }
  }

  @Override
  public ISelection getSelection() {
    // determine selection of delegate that has currently focus
    for (FocusedControlSelectionProvider delegate : mDelegates) {
      if (delegate.isFocusControl()) {
        return getSelectionFromDelegate(delegate);
      }
    }
    // fall back to the delegate of the last active page panel
    ContentDesignerPage.PagePanel lastActivePagePanel = mContentDesignerPage.getLastActivePagePanel();
    if (lastActivePagePanel != null) {
      for (FocusedControlSelectionProvider delegate : mDelegates) {
        // Used when focus has left all delegates, so the properties view keeps showing the last
        // active panel's selection.
        if (delegate.getPagePanel().equals(lastActivePagePanel)) {
          return getSelectionFromDelegate(delegate);
        }
      }
    }
    // if we have no focus in one of our delegates, we don't want to offer a selection
    return new StructuredSelection();
  }

  /**
   * Only the first element of a UI contribution selection is used. If the root object is unset,
   * the element is null, or no model object matches, the result is an empty selection; otherwise
   * it is a one-element UIContributionSelection. Every other selection type is returned unchanged.
   */
  private ISelection getSelectionFromDelegate(FocusedControlSelectionProvider delegate) {
    ISelection sel = delegate.getSelection();
    // mRootObject may be null
    if (sel instanceof UIContributionEditor.UIContributionSelection) {
      List<AbstractObject> list = new ArrayList<AbstractObject>();
      Object element = ((UIContributionEditor.UIContributionSelection) sel).getFirstElement();
      if (mRootObject != null && element != null) {
        AbstractObject ao = mRootObject.findByElement(element);
        if (ao != null) {
          list.add(ao);
        }
      }
      return list.size() == 0 ? new StructuredSelection()
          : new UIContributionEditor.UIContributionSelection(list);
    }
    return sel;
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    mListeners.remove(listener);
  }

  public void setSelection(ISelection selection) {
    // nothing to do
  }

  /**
   * Allow to set a Selection when you want to force the refresh of the Properties View
   */
  public void fireSelectionChanged() {
    // Recomputes the current selection and notifies all listeners even if it has not changed.
    ISelection selection = getSelection();
    if (selection != null) {
      fireSelectionChanged(selection);
    }
  }

  /**
   * Uses only the first StructureTreeSelectionProvider delegate and does nothing when there is
   * none.
   */
  public void fireStructureTreeChange() {
    for (FocusedControlSelectionProvider delegate : mDelegates) {
      if (delegate instanceof StructureTreeSelectionProvider) {
        ISelection sel = delegate.getSelection();
        fireSelectionChanged(sel);
        break;
      }
    }
  }

  /**
   * Returns null, not an empty selection, when no structure tree delegate exists.
   */
  public ISelection getStructureTreeSelection() {
    for (FocusedControlSelectionProvider delegate : mDelegates) {
      if (delegate instanceof StructureTreeSelectionProvider) {
        ISelection sel = delegate.getSelection();
        return sel;
      }
    }
    return null;
  }


  /**
   * The event source is this provider, not the delegate that produced the selection.
   */
  private void fireSelectionChanged(ISelection sel) {
    SelectionChangedEvent newEvent = new SelectionChangedEvent(this, sel);
    for (ISelectionChangedListener l : mListeners) {
      l.selectionChanged(newEvent);
    }
  }

  /**
   * Notifies only when the structure tree's first selected element is an inline field object;
   * expects that delegate to return a StructuredSelection.
   */
  public void fireInlineFieldSelection() {
    for (FocusedControlSelectionProvider delegate : mDelegates) {
      if (delegate instanceof StructureTreeSelectionProvider) {
        ISelection sel = delegate.getSelection();
        Object ao = ((StructuredSelection) sel).getFirstElement();
        if (ao instanceof AbstractInlineFieldObject) {
          fireSelectionChanged(sel);
        }
        break;
      }
    }

  }

  /**
   * Needed by getSelectionFromDelegate; until it is set, UI contribution selections map to an
   * empty selection.
   */
  public void setRootObject(AbstractElementObject rootObject) {
    mRootObject = rootObject;
  }
}
