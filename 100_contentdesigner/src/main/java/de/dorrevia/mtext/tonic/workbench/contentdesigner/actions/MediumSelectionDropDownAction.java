/*
 * A toolbar drop-down that lets the user limit export to chosen target media. The chosen media
 * live in one static list shared by every instance and read through getSelectedMedias, and the
 * constructor clears it. Running the action installs a lazily created menu creator. On each open,
 * the creator discards the old menu and rebuilds check items from the target media in the output
 * settings of the designer page's root element. Clicking an item rebuilds the list from the check
 * states, updates the label and tooltip, lays out the toolbar's ancestors again and reopens the
 * menu.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;

public class MediumSelectionDropDownAction extends AbstractContentDesignerAction {
	
	public static final String 		ACTION_DEFINITION_ID 			        = "de.kwoft.mtext.tonic.workbench.contentdesigner.mediumSelectionDropDown";
    public static final String 		ITEM_ALL 			                    = Messages.getString("MediumSelectionDropDownAction.ALL");
    /**
     * An empty list means all media. getSelectedMedias hands out this live list, so callers see
     * later changes.
     */
    private static List<String>     mSelectedMedias                         = new ArrayList<String>();
	
    public MediumSelectionDropDownAction(ContentDesignerPage page) {
        super(page.getShell(), page.getContentDesigner(), IAction.AS_DROP_DOWN_MENU);
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
		
		mSelectedMedias.clear();
		
		setToolTipText(Messages.getString("MediumSelectionDropDownAction.ExportOnlySelectedTargetMedia") + getToolMenuText(false));
		// The padded first label is replaced by the plain one on a later turn of the event loop.
		setText("[" + ITEM_ALL + "]                          ");
		
		// Modify execution sequence.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				setText("[" + ITEM_ALL + "]");
			}
		});
	}
	
	/**
	 * Joins the selected media with commas, or uses the All label when none is selected. With
	 * shrim set, text longer than ten characters is cut: PDF, HTML and Print give [PDF,HTML,P...]
	 * instead of [PDF,HTML,Print].
	 */
	public String getToolMenuText(boolean shrim) {
		StringBuilder result = new StringBuilder();
		if(!mSelectedMedias.isEmpty()) {
			for(String item : mSelectedMedias) {
				if(result.length() > 0) {
					result.append(",");
				}
				result.append(item);
			}
		} else {
			result.append(ITEM_ALL);
		}
		
		return "[" + (shrim && result.toString().length() > 10 ? result.toString().substring(0, 10) + "..." : result.toString()) + "]";
	}
	
	/**
	 * Each run installs the creator; every open rebuilds the menu from the current root.
	 */
	public void run() {
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			@Override
			public void run() {
				// Recreate the drop down list.
				setMenuCreator(getMenuCreator());
			}});
	}

    private MediasDropDownCreator mMenuCreator;

    public IMenuCreator getMenuCreator() {
        if (mMenuCreator == null) {
            mMenuCreator = new MediasDropDownCreator();
        }
        return mMenuCreator;
    }

    private class MediasDropDownCreator implements IMenuCreator {
        private Menu        		mMenu;
        MenuItem                    mItemAll;
        private ToolBar mMenuParent;

        public void dispose() {
            if (mMenu != null) {
                mMenu.dispose();
                mMenu = null;
            }
        }

        /**
         * Expects a ToolBar as the parent, since the cast fails otherwise; the selection listener
         * lays out this stored toolbar's ancestors.
         */
        public Menu getMenu(Control parent) {
            dispose();
            mMenu = new Menu(parent);
            mMenuParent = (ToolBar)parent;

            fillMenu(mMenu);
            return mMenu;
        }

        public Menu getMenu(Menu parent) {
            dispose();
            mMenu = new Menu(parent);

            fillMenu(mMenu);
            return mMenu;
        }

        private void fillMenu(Menu parent) {
        	// Stays null when there is no designer page, and then only the All item is built.
        	List<String> medias = null;
			if(getContentDesigner().getDesignerPage() != null) {
				 medias = ElementFinder.findOutputSettingsTargetMedias((Element)getContentDesigner().getDesignerPage().getRoot());
			}
			
            SelectionListener selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if(e.widget instanceof MenuItem) {
						// Changed the selected Medias.
						mSelectedMedias.clear();
						// Checking All clears the selection and unchecks every medium.
						if(e.widget == mItemAll && mItemAll.getSelection()) {
							mSelectedMedias.clear();
							
							// Uncheck all items except "All".
							for(MenuItem item : mMenu.getItems()) {
								// Verify the item is not "All".
								if(item != mItemAll) {
									item.setSelection(false);
								}
							}
							
						} else {
							// One of the sub item selected.
							for(MenuItem item : mMenu.getItems()) {
								// Verify the item selected or not.
								if(item.getSelection()) {
									if(item != mItemAll) {
										mItemAll.setSelection(false);
										mSelectedMedias.remove(ITEM_ALL);
									}
									
									mSelectedMedias.add(item.getText());
								}
							}
						}
						
						// Check at least there is one selected media.
						if(mSelectedMedias.isEmpty()) {
							mItemAll.setSelection(true);
						}

						setText(getToolMenuText(true));
						setToolTipText(Messages.getString("MediumSelectionDropDownAction.ExportOnlySelectedTargetMedia") + getToolMenuText(false));
						
						// The label width has changed, so the toolbar's parent and the composite
						// three levels above are laid out now and once more after pending events.
						mMenuParent.getParent().layout(true);
						mMenuParent.getParent().getParent().getParent().layout(true);

			            // Modify execution sequence.
			            Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								mMenuParent.getParent().getParent().getParent().layout(true);
							}
			            });
			            
						// Sets SWT's private hasLocation field by reflection and then shows the
						// menu again, so it reopens after each click; if reflection fails, the
						// error is only printed and the menu is still shown.
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
                                try {
                                	Field field = Menu.class.getDeclaredField("hasLocation");
									field.setAccessible(true);
									field.set(mMenu, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
                                mMenu.setVisible(true);
							}
			            });
					}
				}
			};
			
			mItemAll = new MenuItem(parent, SWT.CHECK);
			mItemAll.setText(ITEM_ALL);
			// All is checked only when nothing is selected, and each medium's check is restored
			// from the shared list.
			mItemAll.setSelection(mSelectedMedias.isEmpty());
			mItemAll.addSelectionListener(selectionListener);

            // With no media, neither the separator nor any medium items are added.
            if(medias != null && !medias.isEmpty()) {
            	new MenuItem(mMenu, SWT.SEPARATOR);
				for (String medium : medias) {
					MenuItem item = new MenuItem(parent, SWT.CHECK);
					item.setText(medium);
					item.setSelection(mSelectedMedias.contains(medium));
					item.addSelectionListener(selectionListener);
				}
            } else {
            	return;
            }
        }
    }
	
	public static List<String> getSelectedMedias() {
		return mSelectedMedias;
	}
}
