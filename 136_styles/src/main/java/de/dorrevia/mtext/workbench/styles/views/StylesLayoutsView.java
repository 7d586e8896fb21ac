/*
 * Hosts the styles and layouts composite in a workbench view and makes it a saveable part. The
 * memento from init is kept and replayed into the composite once its controls exist, and saveState
 * hands a non-null memento to it. The composite reports dirtiness through the listener callbacks,
 * which fire the workbench dirty property. On close, the user picks which dirty documents to save,
 * and the view saves them itself.
 */
package de.dorrevia.mtext.workbench.styles.views;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.part.ViewPart;

public class StylesLayoutsView extends ViewPart implements ISaveablePart, ISaveablePart2, IStylesStateListener {

	private boolean mDirty;

	private StylesLayoutsComposite mStylesLayoutsComposite;
	private IMemento mMemento;

	@Override
	public void createPartControl(Composite parent) {
		mStylesLayoutsComposite = new StylesLayoutsComposite(parent, SWT.NONE,
				getSite().getWorkbenchWindow().getSelectionService(),
				getViewSite().getActionBars(), (IPartService) getSite().getService(IPartService.class), getSite(), this);

		// init runs before createPartControl, so mMemento already holds the saved state, possibly
		// null.
		mStylesLayoutsComposite.loadState(mMemento);
	}

	@Override
	public void setFocus() {
		mStylesLayoutsComposite.setFocus();
	}

	public void doSave(IProgressMonitor monitor) {
		mStylesLayoutsComposite.doSave();
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		// With the flag clear, the view asks the provider for its own dirty documents, so it can
		// read as dirty even without a dirty event.
		if (!mDirty) {
			HashSet<IFile> dirtyDocuments = new HashSet<IFile>();
			mStylesLayoutsComposite.getStylesProvider().addOwnDirtyDocuments(dirtyDocuments);
			return !dirtyDocuments.isEmpty();
		} else {
			return mDirty;
		}
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return isDirty();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);

		mMemento = memento;
	}

	@Override
	public void saveState(IMemento memento) {
		if (memento != null) {
			mStylesLayoutsComposite.saveState(memento);
		}

		super.saveState(memento);
	}

	public void dirtyStateChanged(boolean dirty) {
		// Only a real change fires PROP_DIRTY, so repeated reports of the same state cause no
		// extra refresh.
		if (mDirty != dirty) {
			mDirty = dirty;
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
	}

	public void refreshProperties() {
		mStylesLayoutsComposite.refreshProperties();
	}

	static final String RESOURCES_TO_SAVE_MESSAGE = WorkbenchMessages.EditorManager_saveResourcesMessage;
	static final String SAVE_RESOURCES_TITLE = WorkbenchMessages.EditorManager_saveResourcesTitle;

	public int promptToSaveOnClose() {
		// Starts from the used documents (flag true) and adds the provider's own dirty ones; the
		// HashSet drops duplicates.
		final HashSet<IFile> dirtyDocuments = mStylesLayoutsComposite.getStylesProvider().getUsedDocuments(true);
		mStylesLayoutsComposite.getStylesProvider().addOwnDirtyDocuments(dirtyDocuments);

		ListSelectionDialog dlg = new ListSelectionDialog(getSite().getShell(), dirtyDocuments.toArray(),
				new ArrayContentProvider(), new LabelProvider() {
					@Override
					public String getText(Object element) {
						if (element instanceof IFile) {
							return ((IFile) element).getFullPath().toOSString();
						}
						return "";
					}}, RESOURCES_TO_SAVE_MESSAGE ) {
			@Override
			protected int getShellStyle() {
				// Shows the dialog as a sheet on the shell where the platform supports it.
				return super.getShellStyle() | SWT.SHEET;
			}
		};

        // Every listed document starts selected, so confirming unchanged saves all of them.
        dlg.setInitialSelections(dirtyDocuments.toArray());
        dlg.setTitle(SAVE_RESOURCES_TITLE);
        int result = dlg.open();
        if (result == Window.CANCEL) {
			return ISaveablePart2.CANCEL;
		}

        // the selected documents are saved here, so the workbench must not save again
        mStylesLayoutsComposite.doSave(Arrays.asList(dlg.getResult()).toArray(new IFile[0]));

		// Any result other than CANCEL reaches here, so even an empty selection lets the close
		// proceed.
		return ISaveablePart2.NO;
	}
}
