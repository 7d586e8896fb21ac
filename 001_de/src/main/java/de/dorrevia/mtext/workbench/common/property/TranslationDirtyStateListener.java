/*
 * Tracks which translation property files have unsaved edits and keeps their contents in line with
 * the entries a subclass supplies. Each file is opened through connect, which caches a
 * TextFileDocumentProvider and registers this object as its element state listener, so
 * elementDirtyStateChanged keeps the dirty set and reports changes to dirtyStateChanged.
 * initializeTranslationFiles rewrites each locale's document by dropping or refreshing "%" keys
 * and appending missing ones, marking changed files dirty; save and saveAs then write the
 * documents and reconnect. For a file that does not exist yet, a FileSynchronizer waits for the
 * workspace to add it and then revalidates its provider. The disconnect methods release providers
 * and watchers.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

public abstract class TranslationDirtyStateListener implements IElementStateListener {
	private final HashSet<IFile> mDirtyTranslations = new HashSet<IFile>();
	private final HashMap<IFile, IDocumentProvider> mContentProviders = new HashMap<IFile, IDocumentProvider>();
	/**
	 * One installed FileSynchronizer per file that was missing when connect was first called for
	 * it; entries are removed and uninstalled by the disconnect methods.
	 */
	private Map<IFile, FileSynchronizer> mNonExistingFiles = new HashMap<IFile, FileSynchronizer>();

	public void elementMoved(Object originalElement, Object movedElement) {
	}

	/**
	 * Only transitions are reported: a dirty notice for a file already in the set, or a clean
	 * notice for one not in it, is ignored, so the subclass hears each change once.
	 */
	public void elementDirtyStateChanged(Object element, boolean isDirty) {
		if (element instanceof IFile) {
			if (isDirty && (!mDirtyTranslations.contains(element))) {
				mDirtyTranslations.add((IFile) element);
				dirtyStateChanged((IFile) element, true);
			}
			if ((!isDirty) && (mDirtyTranslations.contains(element))) {
				mDirtyTranslations.remove(element);
				dirtyStateChanged((IFile) element, false);
			}
		}
	}
	
	protected abstract void dirtyStateChanged(IFile translationFile, boolean isDirty);

	protected abstract Map<String, InternationalLabel> getTranslatedEntries();

	/**
	 * Walks the lines from last to first, so deleting a line does not shift the offsets of lines
	 * still to visit; lineEnd carries the start of the line below, so each line read includes its
	 * own line break. Example: for "%a=x\n%b=y" with only "%b" translated, "%b=y" is kept and
	 * recorded, then "%a=x\n" is deleted whole. On BadLocationException or IOException the error
	 * is logged and the result so far is returned.
	 */
	protected boolean removeObsoleteTranslations(IDocument document, Map<String, InternationalLabel> translatedEntries, Set<String> processedKeys) {
		if(translatedEntries == null) {
			return false;
		}
		
		boolean result = false;
		int lineEnd = document.getLength();
		try {
			for (int i = document.getNumberOfLines() - 1; i >= 0; i--) {
				int start = document.getLineOffset(i);
				String line = document.get(start, lineEnd - start);
				int idx = line.indexOf('=');
				if (idx > -1) {
					String key = line.substring(0, idx);
					// Lines whose key lacks the "%" prefix are left untouched and not recorded in
					// processedKeys.
					if (key.startsWith("%")) {
						if (translatedEntries.containsKey(key) == false) {
							document.replace(start, lineEnd - start, "");
							result = true;
						}
						else {
							processedKeys.add(key);
							String value = line.substring(idx + 1);
							if (CommonPlugin.isToBeTranslatedPrefix(value)) {
								InternationalLabel label = translatedEntries.get(key);
								// skip line break characters at the end of the line
								int end = value.length();
								while (end > 0) { 
									char c = value.charAt(end - 1);
									if (c == '\n' || c == '\r') {
										end--;
									}
									else {
										break;
									}
								}
								String oldValue = value.substring(0, end);
								String defaultValue = label.getDefaultValue();
								// A default value that already carries the to-be-translated prefix
								// is used as is; otherwise it is formatted with the prefix, then
								// writeConvert encodes it for the file.
								String newValue = CommonPlugin.isToBeTranslatedPrefix(defaultValue) ? defaultValue
										: CommonPlugin.formatToBeTranslatedLabel(defaultValue);
								newValue = InternationalLabelList.writeConvert(newValue);
								if (!newValue.equals(oldValue)) {
									// The replaced range starts after '=' and covers only
									// oldValue, so the line break stays in place.
									document.replace(start + idx + 1, oldValue.length(), newValue);
									result = true;
								}
							}
						}
					}
				}
				lineEnd = start;
			}
			return result;
			
		} catch (BadLocationException e) {
			CommonPlugin.logError(getClass(), "Error when removing obsolete translations", e);
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "Error when removing obsolete translations", e);
		}

		return result;
	}

	/**
	 * Appends, in one write at the document's end, every entry whose key
	 * removeObsoleteTranslations did not record, so processedKeys must be filled first. Expects a
	 * non-null translatedEntries. Returns true whenever there were such entries, even if the write
	 * failed and was only logged.
	 */
	public boolean addMissingTranslations(IDocument document, Map<String, InternationalLabel> translatedEntries,
			Set<String> processedKeys) {
		InternationalLabelList itemsToWrite = new InternationalLabelList();
		for (Map.Entry<String, InternationalLabel> translateEntry : translatedEntries.entrySet()) {
			if (!processedKeys.contains(translateEntry.getKey())) {
				InternationalLabel value = translateEntry.getValue();
				itemsToWrite.add(value);
			}
		}
		if (itemsToWrite.size() > 0) {
			StringWriter text = new StringWriter();
			try {
				itemsToWrite.write(text);
				document.replace(document.getLength(), 0, text.toString());
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), "Error when adding missing translations.", e);
			} catch (BadLocationException e) {
				CommonPlugin.logError(getClass(), "Error when adding missing translations.", e);
			}
			return true;
		}
		
		return false;
	}

	public void elementDeleted(Object element) {
	}

	public void elementContentReplaced(Object element) {
	}

	public void elementContentAboutToBeReplaced(Object element) {
	}

	public boolean isDirty() {
		return !mDirtyTranslations.isEmpty();
	}

	public boolean isDirty(IFile file) {
		return mDirtyTranslations.contains(file);
	}

	/**
	 * For each locale, saves the old file's document under the new document name's file, then
	 * moves the connection from the old file to the new one; locales whose old file cannot be
	 * connected are skipped. The whole dirty set is cleared once the loop ends, also when saving a
	 * locale failed.
	 */
	public void saveAs(IProgressMonitor monitor, List<Locale> translations, DocumentName oldDocumentName,
			DocumentName newDocumentName) {
		for (Locale locale : translations) {
			StringBuffer suffix = new StringBuffer("_");
			suffix.append(locale.getLanguage());
			if (locale.getCountry().length() > 0) {
				suffix.append("_");
				suffix.append(locale.getCountry());
			}
			suffix.append(".translation");
			IFile oldFile = CommonPlugin.getInstance().getTranslationPropertyFile(oldDocumentName, locale);
			IFile newFile = CommonPlugin.getInstance().getTranslationPropertyFile(newDocumentName, locale);
			try {
				IDocumentProvider provider = connect(oldFile);
				if (provider == null) {
					continue;
				}
				IDocument document = provider.getDocument(oldFile);
				provider.saveDocument(monitor, new org.eclipse.ui.part.FileEditorInput(newFile), document, true);
				disconnect(oldFile);
				connect(newFile);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(getClass(), Messages
						.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), e.getLocalizedMessage(), //$NON-NLS-1$
						e.getStatus());
			}
		}
		mDirtyTranslations.clear();
	}

	/**
	 * Syncs the documents first, which can add files to the dirty set, then saves each dirty file.
	 * The loop runs over a copy because saving, disconnecting and reconnecting can fire
	 * elementDirtyStateChanged, which edits mDirtyTranslations.
	 */
	public void save(IProgressMonitor monitor, List<Locale> translations, DocumentName documentName) {
		initializeTranslationFiles(translations, documentName);

		HashSet<IFile> dirtyTranslations = (HashSet<IFile>) mDirtyTranslations.clone();
		for (IFile file : dirtyTranslations) {
			IDocumentProvider provider = connect(file);
			if (provider == null) {
				continue;
			}
			IDocument document = provider.getDocument(file);
			try {
				IStatus validation = CommonPlugin.validateEdit(file);
				if (validation.isOK()) {
					provider.saveDocument(monitor, file, document, true);

					// reconnect to the file
					disconnect(file);
					connect(file);
				} else {
					// A refused edit validation cancels the monitor; the set is then not cleared,
					// so the files stay dirty.
					monitor.setCanceled(true);
				}
			} catch (CoreException e) {
				CommonPlugin.errorMessage(getClass(), Messages
						.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), e.getLocalizedMessage(), //$NON-NLS-1$
						e.getStatus());
			}
			if (!monitor.isCanceled()) {
				monitor.done();
			}
		}
		if (!monitor.isCanceled()) {
			mDirtyTranslations.clear();
		}
	}

	/**
	 * For each locale, connects its translation file and brings the document in line with
	 * getTranslatedEntries, which is fetched anew per locale; a file becomes dirty when either the
	 * removal or the addition step changed it.
	 */
	public void initializeTranslationFiles(List<Locale> translations, DocumentName documentName) {
		for (Locale locale : translations) {
			IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
			IDocumentProvider provider = connect(file);
			if (provider != null) {
				IDocument document = provider.getDocument(file);
				// remove values which are not translated entries anymore and
				// add missing translations
				Set<String> processedKeys = new HashSet<String>();
				Map<String, InternationalLabel> translatedEntries = getTranslatedEntries();
				if (removeObsoleteTranslations(document, translatedEntries, processedKeys)) {
					mDirtyTranslations.add(file);
				}
				if (addMissingTranslations(document, translatedEntries, processedKeys)) {
					mDirtyTranslations.add(file);
				}
			}
		}
	}

	/**
	 * Workspace listener for one file that did not exist when connected; equality and hash follow
	 * the file alone. On an ADDED delta for that file it revalidates the cached provider's state
	 * on the UI thread and then uninstalls itself.
	 */
	private class FileSynchronizer implements IResourceChangeListener {
		private boolean fIsInstalled = false;
		private final IFile fFile;

		public FileSynchronizer(IFile file) {
			fFile = file;
		}

		public int hashCode() {
			return fFile == null ? 0 : fFile.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			FileSynchronizer other = (FileSynchronizer) obj;
			if (fFile == null) {
				if (other.fFile != null) {
					return false;
				}
			} else if (!fFile.equals(other.fFile)) {
				return false;
			}
			return true;
		}

		public void install() {
			fFile.getWorkspace().addResourceChangeListener(this);
			fIsInstalled = true;
		}

		public void uninstall() {
			fFile.getWorkspace().removeResourceChangeListener(this);
			fIsInstalled = false;
		}

		public void resourceChanged(IResourceChangeEvent e) {
			IResourceDelta delta = e.getDelta();
			if (delta != null) {
				// Narrows the workspace delta to this file; null means the event does not touch
				// it.
				delta = delta.findMember(fFile.getFullPath());
			}
			// fIsInstalled stops events that arrive after uninstall from acting.
			if (delta != null && fIsInstalled) {
				switch (delta.getKind()) {
				case IResourceDelta.ADDED:
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							TextFileDocumentProvider result = (TextFileDocumentProvider) mContentProviders
									.get(fFile);
							try {
								if (result != null) {
									result.validateState(fFile, null);
								}
								// stop listening
								uninstall();
							} catch (CoreException ex) {
								CommonPlugin.logError(getClass(), "",
										ex); //$NON-NLS-1$
							}
						}
					});
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Starts one watcher for a missing file, then returns the cached provider or creates one
	 * wrapping TranslationFileDocumentProvider; a missing file is still connected, so its document
	 * can be edited and later saved.
	 */
	public IDocumentProvider connect(IFile file) {
		if (!file.exists() && !mNonExistingFiles.containsKey(file)) {
			FileSynchronizer fileSynchronizer = new FileSynchronizer(file);
			fileSynchronizer.install();
			mNonExistingFiles.put(file, fileSynchronizer);
		}
		IDocumentProvider provider = mContentProviders.get(file);
		if (provider == null) {
			TextFileDocumentProvider contentProvider = new TextFileDocumentProvider(new TranslationFileDocumentProvider());
			provider = contentProvider;
			// If connecting fails, the error is logged and null is returned; nothing is cached or
			// listened to, so the next call tries again.
			try {
				contentProvider.connect(file);
				contentProvider.addElementStateListener(this);
				mContentProviders.put(file, contentProvider);
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error when connecting translation file.", e);
				provider = null;
			}
		}
		return provider;
	}

	/**
	 * Releases every connected file; with deleteEmptyFile, a file whose document is empty is first
	 * deleted from the workspace, and a failed delete is only logged. All watchers are then
	 * uninstalled.
	 */
	public void disconnect(boolean deleteEmptyFile) {
		for (IFile file : mContentProviders.keySet()) {
			IDocumentProvider provider = mContentProviders.get(file);
			if (deleteEmptyFile) {
				IDocument document = provider.getDocument(file);
				if (document.getLength() == 0) {
					try {
						file.delete(false, null);
					} catch (CoreException e) {
						CommonPlugin.logError(getClass(), "Couldn't delete emtpy translation file.", e);
					}
				}
			}
			provider.removeElementStateListener(this);
			provider.disconnect(file);
		}
		mContentProviders.clear();

		for (FileSynchronizer synchronizer : mNonExistingFiles.values()) {
			synchronizer.uninstall();
		}
		mNonExistingFiles.clear();
	}

	/**
	 * A connected file only loses its provider; its watcher, if any, stays installed. The watcher
	 * is removed only when no provider is cached for the file.
	 */
	public void disconnect(IFile file) {
		IDocumentProvider provider = mContentProviders.get(file);
		if (provider != null) {
			provider.removeElementStateListener(this);
			provider.disconnect(file);
			mContentProviders.remove(file);
		} else {
			FileSynchronizer remove = mNonExistingFiles.remove(file);
			if (remove != null) {
				remove.uninstall();
			}
		}
	}

	/**
	 * Lets the TextFileDocumentProvider save through a FileDocumentProvider when given a plain
	 * IFile, by wrapping it in a FileEditorInput; elements of other types are not saved.
	 */
	class TranslationFileDocumentProvider extends FileDocumentProvider {
		protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
				throws CoreException {
			if (element instanceof IFile) {
				// wrap the file into an editor input for saving
				super.doSaveDocument(monitor, new org.eclipse.ui.part.FileEditorInput((IFile) element), document,
						overwrite);
			}
		}
	}
}
