/*
 * Shows an image file as a read-only, multi-page editor, exposing its pages, ImageIO metadata and
 * a list of inspected colors to the property sheet. Opening the editor loads the input before any
 * control exists, decoding every page through an XML Graphics ImageManager whose URI resolver
 * re-reads the input each time. createPartControl then shows page 0 and registers an activation
 * listener. Whenever the editor becomes active, that listener compares the workspace file with the
 * last known timestamp and offers to reload or close. Page navigation and the color list share the
 * property source, which is told of each change.
 */
package de.dorrevia.mtext.workbench.imageinspector.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.editor.SortedPropertySheetPage;
import de.dorrevia.mtext.workbench.common.views.AbstractSelectionProvider;
import de.dorrevia.mtext.workbench.imageinspector.Messages;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.metadata.IIOMetadata;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageContext;
import org.apache.xmlgraphics.image.loader.impl.DefaultImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheetEntry;

/**
 * Image Inspector Editor.
 * 
 */
public class ImageInspectorEditor extends EditorPart {
	/**
	 * Context id activated in createPartControl, so bindings scoped to this context apply while
	 * the editor is shown.
	 */
	private static final String CONTEXT_IMAGE_INSPECTOR = "de.dorrevia.mtext.workbench.imageinspector";

	/**
	 * Raw type because the wrapper holds either a workspace IFile or an external File; it is
	 * replaced on every load.
	 */
	@SuppressWarnings("rawtypes")
	private ImageInspectorInput mEditorInput;
	private ImagePage mImagePage;
	/**
	 * One decoded image per page, index 0 being page 1; it stays null until a load succeeds, which
	 * init relies on to reject the input.
	 */
	private ImageBuffered[] mImage; // first index is page
	/**
	 * Metadata of the first image only; null when ImageIO has no reader for the content.
	 */
	private IIOMetadata mMetadata;

	// register action bar contributor
	private ImageInspectorActionBarContributor mActionBarContributor = null;

	// define & register property source (for property viewer)
	private ImageInspectorPropertySource mPropertySource = null;
	// register property sheet page
	private SortedPropertySheetPage mPropertyPage;

	/**
	 * Created only in createPartControl; it registers itself with the part service and the
	 * workbench on construction.
	 */
	private ActivationListener mActivationListener;

	/** current page index to display, index based */
	private int mCurrentPage = 0;

	/** Flag to note the fact that the resource has been synchronized */
	private boolean mLastSynchronized = true;
	/** The last change timestamp. */
	private long mLastTimeStamp = 0L;

	/**
	 * Colors picked by the user, shown through the property source; the list itself is handed out
	 * by the getter, not a copy.
	 */
	private List<Color> mInspectedColors = new ArrayList<>();

	public List<Color> getListedColors() {
		return mInspectedColors;
	}

	/**
	 * The property source is updated before the page refresh, so the refresh reads the new color.
	 */
	public void addInspectedColor(Color color) {
		mInspectedColors.add(color);
		getPropertySource().handleInputChange();
		refreshPropertyPage();
	}

	/**
	 * The page stays null until the property sheet first asks for the IPropertySheetPage adapter,
	 * so a refresh before that does nothing.
	 */
	public void refreshPropertyPage() {
		if (mPropertyPage != null) {
			mPropertyPage.refresh();
		}
	}

	public void clearInspectedColors() {
		mInspectedColors.clear();
		getPropertySource().handleInputChange();
		refreshPropertyPage();
	}

	@Override
	public void doSave(IProgressMonitor arg0) {
		// not needed for image viewer
	}

	@Override
	public void doSaveAs() {
		// not needed for image viewer
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// setInput loads the image synchronously here; load errors are only logged, so a null
		// image array is how a failed load is detected.
		setSite(site);
		setInput(input);
		if (mImage == null) {
			throw new PartInitException("Error loading editor input " + input.getName());
		}

		// The selection is always this editor, so the property sheet adapts it through getAdapter
		// to the property page and source.
		site.setSelectionProvider(new AbstractSelectionProvider() {
			@Override
			public void setSelection(ISelection selection) {
				// selection remains bound to editor
			}

			@Override
			public ISelection getSelection() {
				return new StructuredSelection(ImageInspectorEditor.this);
			}
		});
	}

	@Override
	public void dispose() {
		// The listener is only created in createPartControl, which does not run when init fails.
		if (mActivationListener != null) {
			mActivationListener.dispose();
			getSite().getWorkbenchWindow().getPartService().removePartListener(mActivationListener);
		}
		super.dispose();
	}

	@Override
	public boolean isDirty() {
		// image is read-only, so never dirty
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		// not needed for image viewer, so always false
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// A fresh control always starts at the first page.
		mCurrentPage = 0;

		mImagePage = new ImagePage(parent, SWT.NONE);
		mImagePage.setEditor(this);
		if ((mImage != null) && (mImage.length > 0)) {
			mImagePage.setImage(mImage[0]);
		}

		IContextService contextService = getSite().getService(IContextService.class);
		// The context service is looked up on the site, so the activation is tied to this editor's
		// lifetime.
		contextService.activateContext(CONTEXT_IMAGE_INSPECTOR);

		// Focus is requested in a later event loop run; the canvas may be disposed by then, hence
		// the check.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!mImagePage.getImageCanvas().isDisposed()) {
					mImagePage.getImageCanvas().forceFocus();
				}
			}
		});

		IPartService partService = getSite().getWorkbenchWindow().getPartService();
		mActivationListener = new ActivationListener(partService);
	}

	/**
	 * The editor is activated first and then closed with save set to false, so no save prompt
	 * appears.
	 */
	private void close() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		page.activate(this);
		page.closeEditor(this, false);
	}

	@Override
	public void setFocus() {
		mImagePage.setFocus();
	}

	@Override
	protected void setInput(IEditorInput input) {
		// Every input change reloads the image at once, including the first call made by init.
		super.setInput(input);

		loadEditorInput();
	}

	/** Load image and metadata information from input stream */
	public void loadEditorInput() {
		try {
			IEditorInput input = getEditorInput();
			// Workspace files, file-store inputs and plain URI inputs are wrapped; a file-store
			// input takes its name from the store, a URI input from the editor input.
			if (input instanceof IFileEditorInput) {
				mEditorInput = new ImageInspectorInput.WorkspaceFile(((IFileEditorInput) input).getFile());
			} else if (input instanceof FileStoreEditorInput) {
				mEditorInput = new ImageInspectorInput.ExternalFile((FileStoreEditorInput) input);
			} else if (input instanceof IURIEditorInput) {
				mEditorInput = new ImageInspectorInput.ExternalFile(((IURIEditorInput) input).getURI(), input.getName());
			} else {
				// The exception is caught below and only logged, so earlier image data stays in
				// place.
				throw new PartInitException("Unsupported editor input " + input.getClass());
			}
			// Baseline the activation listener compares against to detect changes on disk.
			mLastTimeStamp = mEditorInput.getModificationTimestamp();

			// Each call opens a new stream, because metadata reading and every page lookup consume
			// one; CoreException is wrapped so the image loader sees an IOException.
			InputStreamFactory mInputStreamFactory = () -> {
				try {
					return mEditorInput.getContents();
				} catch (CoreException e) {
					throw new IOException(e);
				}
			};

			setPartName(input.getName());

			// Metadata is read from its own stream, separate from the image decoding below.
			mMetadata = ImageInspectorImageIOUtils.loadImageMetadata(mEditorInput.getContents());

			String imageUri = mEditorInput.getUri().toString();
			loadImage(mEditorInput.getFile(), imageUri, mInputStreamFactory);
			// During init the page does not exist yet; createPartControl shows page 0 itself in
			// that case.
			if (mImagePage != null && mImage.length > 0) {
				mImagePage.setImage(mImage[0]);
			}

			mLastSynchronized = true;

		} catch (Exception e) {
			CommonPlugin.logError(getClass(), "Error loading editor input", e);
		}
	}

	private interface InputStreamFactory {

		InputStream newInputStream() throws IOException;

	}

	/**
	 * Pages are decoded eagerly, so the array length is the page count that the navigation methods
	 * bound against.
	 */
	private void loadImage(File file, String uri, InputStreamFactory inputStreamFactory) throws IOException,
			ImageException {
		// A fresh manager per load, with a source resolution of 72, so nothing is cached between
		// reloads.
		ImageManager imageManager = new ImageManager(new DefaultImageContext(72f));
		ImageSessionContext sessionContext = makeMockSessionContext(imageManager, inputStreamFactory);
		// A null URI is replaced by a placeholder so the manager still has a key to pass to the
		// resolver.
		if (uri == null) {
			uri = "unknown:UnknownSource"; // dummy URI scheme
		}
		ImageInfo info = imageManager.getImageInfo(uri, sessionContext);
		// Formats that report no image count are treated as a single page.
		Number imageCountAsObject = (Number) info.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
		int numImages = (imageCountAsObject != null) ? imageCountAsObject.intValue() : 1;
		mImage = new ImageBuffered[numImages];
		for (int pageIndex = 0; pageIndex < numImages; pageIndex++) {
			// Page numbers in the URI are 1-based: with three pages, URIs for pages 1, 2 and 3
			// fill indices 0, 1 and 2.
			String pageURI = ImageUtil.setURIPageNumber(uri, pageIndex + 1);
			ImageInfo pageInfo = imageManager.getImageInfo(pageURI, sessionContext);
			Image pageImage = imageManager.getImage(pageInfo, ImageFlavor.BUFFERED_IMAGE, sessionContext);
			// The cast holds because the BUFFERED_IMAGE flavor was requested.
			mImage[pageIndex] = (ImageBuffered) pageImage;
		}
	}

	/**
	 * The resolver ignores the URI it is given and returns a new stream from the factory, so every
	 * page URI reads the same content; an IOException there surfaces as a RuntimeException.
	 */
	private static ImageSessionContext makeMockSessionContext(final ImageManager imageManager,
			final InputStreamFactory inputStreamFactory) {
		return new DefaultImageSessionContext(imageManager.getImageContext(), null) {
			@Override
			protected Source resolveURI(String uri) {
				try {
					return new StreamSource(inputStreamFactory.newInputStream());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		Object result = null;
		if (adapter == IPropertySheetPage.class) {
			result = getPropertyPage();
		} else if (adapter == IPropertySource.class) {
			result = getPropertySource();
		} else {
			result = super.getAdapter(adapter);
		}
		return result;
	}

	/**
	 * Retrieve the property page for the editor.
	 * 
	 * @return the property page
	 */
	protected Object getPropertyPage() {
		// Created once and reused, so refreshPropertyPage affects the page the property view
		// shows.
		if (mPropertyPage == null) {
			mPropertyPage = new SortedPropertySheetPage();

			// sort properties alphabetically
			mPropertyPage.setSorter(new EnhancedPropertySheetSorter(EnhancedPropertySheetSorter.SortType.alphabetic));

			// don't show the root item, but children only
			mPropertyPage.setRootEntry(new PropertySheetEntry());
		}

		return mPropertyPage;
	}

	/**
	 * Retrieve the property source for the editor.
	 * 
	 * @return the property source
	 */
	private ImageInspectorPropertySource getPropertySource() {
		// Created lazily and kept, so color and page changes all reach the same instance.
		if (mPropertySource == null) {
			mPropertySource = new ImageInspectorPropertySource(this);
		}

		return mPropertySource;
	}

	/**
	 * @return Returns the imagePage.
	 */
	public ImagePage getImagePage() {
		return mImagePage;
	}

	/**
	 * @return Returns the actionBarContributor.
	 */
	public ImageInspectorActionBarContributor getActionBarContributor() {
		return mActionBarContributor;
	}

	/**
	 * @param actionBarContributor
	 *            The actionBarContributor to set.
	 */
	public void setActionBarContributor(ImageInspectorActionBarContributor actionBarContributor) {
		mActionBarContributor = actionBarContributor;
	}

	/**
	 * Handle changed editor input.
	 */
	public void handleInputChange() {
		// Reload first, so the property source and the page read the new image and metadata.
		loadEditorInput();
		getPropertySource().handleInputChange();
		refreshPropertyPage();
	}

	/**
	 * @return Returns the input.
	 */
	@SuppressWarnings("rawtypes")
	public ImageInspectorInput getInput() {
		return mEditorInput;
	}

	/**
	 * @return Returns the metadata of the image.
	 */
	public IIOMetadata getMetadata() {
		return mMetadata;
	}

	/**
	 * @return Returns the image.
	 */
	public ImageBuffered[] getImage() {
		return mImage;
	}

	/**
	 * @return Returns the current image page.
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}

	/** Implements IPartListener and IWindowListener interfaces. */
	private class ActivationListener implements IPartListener, IWindowListener {

		/**
		 * Set on activation and cleared on deactivation; only the editor itself being active
		 * triggers a check.
		 */
		private IWorkbenchPart mActivePart; // the active part
		/**
		 * Prevents re-entering the check while one is running.
		 */
		private boolean mIsHandlingActivation = false; // flag to note a handle
														// activation is on
		// progress
		private IPartService mPartService;

		/**
		 * Creates the activation listener.
		 * 
		 * @param partService
		 *            the part service to register the part listener
		 */
		public ActivationListener(IPartService partService) {
			mPartService = partService;
			mPartService.addPartListener(this);

			PlatformUI.getWorkbench().addWindowListener(this);
		}

		/**
		 * Unregisters from both services; the part service reference is dropped afterwards.
		 */
		public void dispose() {
			mPartService.removePartListener(this);
			PlatformUI.getWorkbench().removeWindowListener(this);

			mPartService = null;
		}

		@Override
		public void partActivated(IWorkbenchPart part) {
			mActivePart = part;
			handleActivation();
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			mActivePart = null;
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
		}

		/**
		 * Handles activation.
		 */
		private void handleActivation() {
			// A nested activation during a running check is ignored.
			if (mIsHandlingActivation) {
				return;
			}

			if (ImageInspectorEditor.this.equals(mActivePart)) {
				mIsHandlingActivation = true;
				checkSynchronized();
				mIsHandlingActivation = false;
			}
		}

		/**
		 * Checks if the resource is still synchronized with the one on the file system.
		 */
		private void checkSynchronized() {
			if (mEditorInput == null) {
				return;
			}

			// Only workspace files are checked; external files are never compared against the
			// disk.
			if (mEditorInput instanceof ImageInspectorInput.WorkspaceFile) {
				// check that the resource is valid
				IPath fullPath = ((ImageInspectorInput.WorkspaceFile) mEditorInput).getResource().getLocation();
				// A resource with no local location cannot be compared, so the check stops.
				if (fullPath == null) {
					return;
				}

				File inputFile = fullPath.toFile();
				long modificationStamp = inputFile.lastModified();

				// A deleted file reports lastModified 0. If the user kept the editor after a
				// deletion, mLastSynchronized is false and mLastTimeStamp is 0, so neither branch
				// fires again. Because && binds before ||, a changed timestamp alone prompts a
				// reload even when the last prompt was declined.
				if (mLastSynchronized && !inputFile.exists()) {
					inputFileMissing(modificationStamp);
				} else if (mLastSynchronized && !((ImageInspectorInput.WorkspaceFile) mEditorInput).getResource()
						.isSynchronized(IResource.DEPTH_ZERO)
						|| mLastTimeStamp != modificationStamp) {
					detectModification(modificationStamp);
				}
			}
		}

		/**
		 * Runs in a later event loop run; the new stamp is stored before the dialog, so repeated
		 * activations with an unchanged file do not prompt again.
		 */
		private void detectModification(final long modificationStamp) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Any drag on the canvas is ended before the modal dialog takes input.
					mImagePage.getImageCanvas().stopDragging();

					mLastTimeStamp = modificationStamp;
					String message = Messages.ImageInspectorEditor_OutOfSyncMessage;

					// On confirm, the resource is refreshed and the image reloaded; the page is
					// then reset to 0 to match the new image array.
					if (MessageDialog.openConfirm(getSite().getShell(), getPartName(), message)) {
						try {
							((ImageInspectorInput.WorkspaceFile) mEditorInput).getResource().refreshLocal(
									IResource.DEPTH_ZERO, null);

							handleInputChange();

							// reset to first page
							mCurrentPage = 0;
							mActionBarContributor.updatePageControl();

							getImagePage().doZoomToViewAll();
						} catch (CoreException e) {
							MessageDialog.openError(getSite().getShell(), getPartName(),
									Messages.ImageInspectorEditor_SynchronizationFailed);
							// If the refresh fails, the editor is closed.
							ImageInspectorEditor.this.close();
						}

						mLastSynchronized = true;
					} else {
						// A declined reload keeps the old image, and the flag blocks further
						// out-of-sync and deleted prompts until a reload.
						mLastSynchronized = false;
					}
				}
			});
		}

		/**
		 * Confirming keeps the editor open, with the flag cleared; cancelling refreshes the
		 * resource and closes the editor.
		 */
		private void inputFileMissing(final long modificationStamp) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					mImagePage.getImageCanvas().stopDragging();

					mLastTimeStamp = modificationStamp;
					String message = Messages.ImageInspectorEditor_DeletedMessage;
					Shell shell = CommonPlugin.getActiveShell();

					if (MessageDialog.openConfirm(shell, getPartName(), message)) {
						// Resource deleted; fall back.
						mLastSynchronized = false;
					} else {
						try {
							((ImageInspectorInput.WorkspaceFile) mEditorInput).getResource().refreshLocal(
									IResource.DEPTH_ZERO, null);
						} catch (CoreException e) {
							MessageDialog.openError(getSite().getShell(), getPartName(),
									Messages.ImageInspectorEditor_SynchronizationFailed);
						}

						ImageInspectorEditor.this.close();

						mLastSynchronized = true;
					}
				}
			});
		}

		@Override
		public void windowActivated(IWorkbenchWindow window) {
			// Only this editor's own window counts; the check is deferred so the window's
			// activation finishes first.
			if (window == getEditorSite().getWorkbenchWindow()) {
				window.getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						handleActivation();
					}
				});
			}
		}

		@Override
		public void windowDeactivated(IWorkbenchWindow window) {
		}

		@Override
		public void windowClosed(IWorkbenchWindow window) {
		}

		@Override
		public void windowOpened(IWorkbenchWindow window) {
		}
	}

	/**
	 * Nothing changes at page 0.
	 */
	public void setPreviousPage() {
		if (mCurrentPage > 0) {
			mCurrentPage--;
			mImagePage.setImage(mImage[mCurrentPage]);
			getPropertySource().handleInputChange();
		}
	}

	public void setNextPage() {
		// Nothing changes on the last page.
		if (mCurrentPage < (mImage.length - 1)) {
			mCurrentPage++;
			mImagePage.setImage(mImage[mCurrentPage]);
			getPropertySource().handleInputChange();
		}
	}

	/**
	 * Out-of-range indices leave the state alone and return false; with three pages, 2 is accepted
	 * and 3 is rejected.
	 */
	public boolean setCurrentPage(int currentPage) {
		if ((currentPage >= 0) && (currentPage < mImage.length)) {
			mCurrentPage = currentPage;
			mImagePage.setImage(mImage[mCurrentPage]);
			getPropertySource().handleInputChange();
			return true;
		} else {
			return false;
		}
	}
}
