/*
 * Action contributor that puts undo, redo, cut, copy, paste and a mark-occurrences toggle on the
 * toolbar of a text editor page inside a multi-page editor. The multi-page contributor drives it:
 * buildActions initialises it with that contributor's action bars and page,
 * makeToolbarContribution fills the toolbar and removeToolbarContribution empties it. Undo, redo
 * and the toggle are actions registered on the editor, while cut, copy and paste are fresh
 * workbench actions owned by this object and disposed whenever they are replaced, removed or the
 * contributor is disposed. Menus and status line receive nothing.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.actions.CommandAction;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Contributor for text editors.
 * <p>
 * Supports a cut/copy/paste/undo/redo action toolbar.
 * </p>
 */
public class MTextSourceEditorContributor extends BasicTextEditorActionContributor
    implements SinglePageActionBarContributor {

  /**
   * Command id used both to register the toggle action on the editor and as its toolbar item id.
   */
  private final static String TOGGLE_OCCURRENCE_MARKER_ACTION = "de.dorrevia.mtext.workbench.common.toggleMarkOccurrences";

  /**
   * Cut, copy and paste workbench actions currently contributed to the toolbar.
   */
  private ActionFactory.IWorkbenchAction[] workbenchActions = new ActionFactory.IWorkbenchAction[0];

  /**
   * Resetting to an empty array makes repeated calls harmless, so no action is disposed twice.
   */
  private void disposeWorkbenchActions() {
    for (int i = 0; i < workbenchActions.length; i++) {
      workbenchActions[i].dispose();
    }
    workbenchActions = new ActionFactory.IWorkbenchAction[0];
  }

  @Override
  public void buildActions(AbstractMultipageEditorContributor commonContributor) {
    // initialize actions first by calling init()
    this.init(commonContributor.getActionBars(), commonContributor.getPage());
  }

  @Override
  public void makeInitialMenuContribution(AbstractMultipageEditorContributor commonContributor,
          IMenuManager menuManager) {
    // no menu items
  }

  @Override
  public void makeInitialToolbarContribution(AbstractMultipageEditorContributor commonContributor,
          IToolBarManager menuManager) {
    // no toolbars
  }

  @Override
  public void makeMenuContribution(AbstractMultipageEditorContributor commonContributor,
          IMenuManager menuManager) {
    // no menu items
  }

  /**
   * Ids removed in removeToolbarContribution; removal is by id, so this list must match the ids of
   * the items added in makeToolbarContribution.
   */
  private static String[] TOOLBAR_ACTIONS = { ITextEditorActionConstants.UNDO,
      ITextEditorActionConstants.REDO, ITextEditorActionConstants.CUT,
      ITextEditorActionConstants.COPY, ITextEditorActionConstants.PASTE,
      TOGGLE_OCCURRENCE_MARKER_ACTION,
  };

  @Override
  public void makeToolbarContribution(AbstractMultipageEditorContributor commonContributor,
          IToolBarManager toolbar) {
    // The active part must be an ITextEditor; any other editor type fails here with a
    // ClassCastException.
    ITextEditor editor = (ITextEditor) commonContributor.getActiveEditorPart();

    // create toggle-toolbar entry for marking occurrences
    if (editor.getAction(TOGGLE_OCCURRENCE_MARKER_ACTION) == null) {
      // Created at most once per editor: later calls find the registered action and reuse it,
      // keeping its checked state.
      CommandAction action = new CommandAction(Workbench.getInstance(),
              TOGGLE_OCCURRENCE_MARKER_ACTION);
      action.setChecked(false);
      editor.setAction(TOGGLE_OCCURRENCE_MARKER_ACTION, action);
    }

    // add undo, redo, cut, copy, paste and toggle occurrence marker actions
    toolbar.add(getAction(editor, ITextEditorActionConstants.UNDO));
    toolbar.add(getAction(editor, ITextEditorActionConstants.REDO));
    IWorkbenchWindow window = commonContributor.getPage().getWorkbenchWindow();
    // Old cut, copy and paste actions are disposed before new ones are created for this window, so
    // repeated contributions don't accumulate live actions.
    disposeWorkbenchActions();
    workbenchActions = new ActionFactory.IWorkbenchAction[] { ActionFactory.CUT.create(window),
        ActionFactory.COPY.create(window), ActionFactory.PASTE.create(window) };
    toolbar.add(workbenchActions[0]);
    toolbar.add(workbenchActions[1]);
    toolbar.add(workbenchActions[2]);
    toolbar.add(getAction(editor, TOGGLE_OCCURRENCE_MARKER_ACTION));
  }

  @Override
  public void removeMenuContribution(AbstractMultipageEditorContributor contributor,
          IMenuManager menuManager) {
    // no menus defined
  }

  @Override
  public void removeToolbarContribution(AbstractMultipageEditorContributor contributor,
          IToolBarManager toolbar) {
    // remove all defined toolbars
    for (int i = 0; i < TOOLBAR_ACTIONS.length; i++) {
      toolbar.remove(TOOLBAR_ACTIONS[i]);
    }
    // Disposal follows removal so the toolbar no longer holds the disposed actions.
    disposeWorkbenchActions();
  }

  @Override
  public void dispose() {
    // The contributor's own workbench actions are released before the superclass disposes its
    // state.
    disposeWorkbenchActions();
    super.dispose();
  }

  @Override
  public void activate(IEditorPart activePart) {
    // set active editor
    setActiveEditor(activePart);
  }

  @Override
  public void deactivate(IEditorPart activePart) {
    // clear active editor
    setActiveEditor(null);
  }

  @Override
  public void makeInitialStatusLineContribution(
          AbstractMultipageEditorContributor commonContributor,
          IStatusLineManager statusLineManager) {
    // nothing to do
  }

  @Override
  public void makeStatusLineContribution(AbstractMultipageEditorContributor contributor,
          IStatusLineManager statusLineManager) {
    // nothing to do
  }

  @Override
  public void removeStatusLineContribution(AbstractMultipageEditorContributor contributor,
          IStatusLineManager statusLineManager) {
    // nothing to do
  }

}
