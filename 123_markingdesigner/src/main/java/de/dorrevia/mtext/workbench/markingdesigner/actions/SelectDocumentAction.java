/*
 * Provides a drop-down toolbar action that picks the document used for the marking preview.
 * Clicking the button asks the editor to select a document. The drop-down arrow calls
 * getMenu(Control), which rebuilds a menu of radio items from the editor's document names, with
 * the last used document checked. Choosing an item goes through changeDocument to the editor, and
 * a CoreException there is shown in an error dialog. The action is its own menu creator and owns
 * the menu it built until the next rebuild or dispose.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerProperties;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to select the MText document to use for previewing.
 */
public class SelectDocumentAction extends AbstractMarkingDesignerAction implements IMenuCreator
{
  /**
   * Menu last built by getMenu(Control); kept so it can be disposed on rebuild and in dispose.
   */
  private Menu mMenu;
  
  /**
   * Constructor.
   * @param part workbench part
   */
  public SelectDocumentAction(IWorkbenchPart part)
  {
    // The drop-down style makes the toolbar ask getMenuCreator for the menu behind the arrow.
    super(part, AbstractMarkingDesignerAction.AS_DROP_DOWN_MENU);
  }

  public final static ActionFactory SELECT_DOCUMENT =
      new ActionFactory("select_document") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      if (window == null)
        throw new IllegalArgumentException();
      // The placeholder uses the drop-down style as well, so its button has the same arrow as the
      // real action.
      RetargetAction action = new RetargetAction(getId(), null, AS_DROP_DOWN_MENU);
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.selectDocument");
      window.getPartService().addPartListener(action);

      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/mtextDocument.gif");
      action.setImageDescriptor(imgDesc);

      action.setText(Messages.getString("SelectDocumentAction.CAPTION"));
      action.setToolTipText(Messages.getString("SelectDocumentAction.HINT"));
      
      return action;
    }
  };

  /*
   * @see AbstractMarkingDesignerAction#init
   */
  @Override
  protected void init()
  {
    super.init();
    
    setId(SELECT_DOCUMENT.getId());

    ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/mtextDocument.gif");
    setImageDescriptor(imgDesc);

    setText(Messages.getString("SelectDocumentAction.CAPTION"));
    setToolTipText(Messages.getString("SelectDocumentAction.HINT"));
    
    setEnabled(false);
  }

  /*
   * @see AbstractMarkingDesignerAction#calculateEnabled
   */
  @Override
  protected boolean calculateEnabled()
  {
    // Always enabled; run and getMenu check for a missing editor themselves.
    return true;
  }

  /*
   * @see AbstractMarkingDesignerAction#run
   */
  @Override
  public void run()
  {
    if (getEditor() != null)
      getEditor().selectDocument();
  }

  /*
   * @see AbstractMarkingDesignerAction#dispose
   */
  @Override
  public void dispose()
  {
    // The menu is disposed and cleared before the base class is disposed, so a later getMenu call
    // starts from nothing.
    if (mMenu != null)
    {
      mMenu.dispose();
      mMenu = null;
    }
    super.dispose();
  }

  /*
   * @see IMenuCreator#getMenu(Menu)
   */
  public Menu getMenu(Menu parent)
  {
    // No cascading menu is offered when the action is placed inside another menu.
    return null;
  }

  /*
   * @see IMenuCreator#getMenu(Control)
   */
  public Menu getMenu(Control parent)
  {
    // The previous menu is disposed before a new one is made, so each drop-down lists the document
    // names as they are now.
    if (mMenu != null)
      mMenu.dispose();
    // Without an editor the loop below is skipped and an empty menu is returned.
    mMenu = new Menu(parent);
    
    if (getEditor() != null)
    {
      final MarkingDesignerProperties properties = getEditor().getProperties();
      for (final String document : properties.getDocumentNames())
      {
        Action docAction = new Action(document, Action.AS_RADIO_BUTTON)
        {
          @Override
          public void run()
          {
            // The item's own document name is passed on; choosing it does not change properties
            // here directly.
            changeDocument(document);
          }
        };
        
        // -1 means there is no last document, and nothing is checked. Otherwise the name at that
        // index is compared ignoring case; e.g. names [A, B] with index 1 check only B.
        int lastDocumentIndex = properties.getLastDocumentIndex();
        docAction.setChecked(lastDocumentIndex != -1 &&
            document.equalsIgnoreCase(properties.getDocumentNames().get(lastDocumentIndex)));
        
        addActionToMenu(mMenu, docAction, false);
      }
      
    }
    
    return mMenu;
  }

  /**
   * Change document to use for marking preview to the selected one.
   * @param document document
   */
  protected void changeDocument(String document)
  {
    if (getEditor() != null)
    {
      try
      {
        getEditor().changeDocument(document);
      }
      catch (CoreException e)
      {
        // A failure to switch is only reported to the user; the exception does not propagate out
        // of the menu item.
        CommonPlugin.errorMessage(getClass(), 
            Messages.getString("SelectDocumentAction.ErrorDialogTitle"),
            e.getLocalizedMessage(), e.getStatus());
      }
    }
  }

  /*
   * @see IAction#getMenuCreator
   */
  public IMenuCreator getMenuCreator()
  {
    // Returns itself so the toolbar uses the getMenu methods of this class.
    return this;
  }

}
