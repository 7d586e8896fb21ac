/*
 * Keeps the in-memory data binding definition for one workspace file and writes it back to that
 * file. Loading prefers the text of an open file buffer over the file on disk. Saving either
 * replaces only the buffer text or also commits it to disk. The property setters mark the binding
 * dirty and, if the constructor flag allows, push each change into the buffer. Translation
 * property files are tracked by a dirty-state listener and saved with the binding, and the inner
 * provider classes expose each of the four translatable properties to string editors. Until
 * loadFromFile or createEmptyDataBinding has run, the definition and the info access are null.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.dataprovider.ClassicDatabindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.services.IDisposable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DataBindingHelper implements IDisposable {
	/**
	 * The four %Label keys identify the title, icon, image and description entries; createLabels
	 * prefixes a plain value with its key and a semicolon.
	 */
	public static final String TITLE_RESOURCE_KEY = "%Label0001";

	private static final String ICON_RESOURCE_KEY = "%Label0002";

	private static final String IMAGE_RESOURCE_KEY = "%Label0003";

	public static final String DESCRIPTION_RESOURCE_KEY = "%Label0004";

	/**
	 * Replaced only through setDataBindingDefinition, which also drops the cached runtime binding
	 * built from the old definition.
	 */
	private DataBindingDefinition mDataBindingDefinition;

	/**
	 * Built over the current definition and carries the dirty flag; it has no project when the
	 * binding was created empty.
	 */
	private DataBindingInfoAccess mDataBindingInfoAccess;

	private IFile mDataBindingFile;

	/**
	 * When false, updateDataBindingFileBuffer does nothing, so the property setters change only
	 * memory until an explicit save.
	 */
	private boolean mUpdateDataBingingBuffer;

	/**
	 * True only while saveDataBinding writes, and reset in a finally block; isUpdatingBuffer
	 * exposes it so code reacting to buffer changes can tell these writes from user edits.
	 */
	private boolean mUpdatingBuffer;

	/**
	 * Lazily built by getDataBinding and set back to null whenever the definition is replaced or a
	 * save runs.
	 */
	private DocumentDataBindingImpl mDataBinding;

	/**
	 * Watches the connected translation property files; a change in their dirty state is copied
	 * onto the binding, so isDataBindingDirty also covers unsaved translations.
	 */
	private final TranslationDirtyStateListener mDirtyTranslations = new TranslationDirtyStateListener() {
		protected void dirtyStateChanged(IFile element, boolean isDirty) {
			setDataBindingDirty(isDirty);
		}

		// Keys the current title, icon, image and description by the resource key
		// InternationalLabel derives from each value; if two values yield the same key, the later
		// put wins.
		protected Map<String, InternationalLabel> getTranslatedEntries() {
			Map<String, InternationalLabel> result = new HashMap<String, InternationalLabel>();
			InternationalLabel title = new InternationalLabel(getTitle());
			InternationalLabel icon = new InternationalLabel(getIconName());
			InternationalLabel img = new InternationalLabel(getImageName());
			InternationalLabel dsc = new InternationalLabel(getDescription());
			result.put(title.getResourceKey(), title);
			result.put(icon.getResourceKey(), icon);
			result.put(img.getResourceKey(), img);
			result.put(dsc.getResourceKey(), dsc);
			return result;
		}
	};

	public DataBindingHelper(boolean updateDataBingingBuffer) {
		mUpdateDataBingingBuffer = updateDataBingingBuffer;
	}

	/**
	 * @return the value of infoAccess
	 */
	public DataBindingInfoAccess getInfoAccess() {
		return mDataBindingInfoAccess;
	}

	/**
	 * The info access gets no project, so validateFiles resolves relative data binding paths
	 * against the workspace root instead.
	 */
	public void createEmptyDataBinding() {
		setDataBindingDefinition(new ClassicDatabindingDefinition());
		mDataBindingInfoAccess = new DataBindingInfoAccess(mDataBindingDefinition, null);
	}

	/**
	 * The file is remembered even when null. Any load failure is logged and falls back to an empty
	 * binding, so afterwards the definition is never null.
	 */
	public void loadFromFile(IFile testDataBindingFile) {
		mDataBindingFile = testDataBindingFile;

		if (mDataBindingFile != null) {
			ITextFileBuffer buffer = getDataBindingFileBuffer(mDataBindingFile);

			try {
				DataBindingDefinition definition;

				// The buffer's text is encoded with the buffer's own encoding, so unsaved editor
				// changes are what gets parsed.
				if (buffer != null) {
					definition = DataBindingFactory.loadDataBinding(new ByteArrayInputStream(buffer.getDocument().get()
							.getBytes(buffer.getEncoding())));
				} else {
					definition = DataBindingFactory.loadDataBinding(testDataBindingFile);
				}

				changeDataBindingDefinition(definition);
				// Skips the fallback below, which is reached only when no file was given or
				// loading threw.
				return;
			} catch (Exception e) {
				CommonPlugin.logError(getClass(), "Error loading data binding from file", e);
			}
		}

		changeDataBindingDefinition(null);
	}

	private void setTemplateName(String templateName) {
		// The comparison ignores case, so changing only the letter case neither updates the name
		// nor marks the binding dirty; a definition must already be loaded.
		if (!templateName.equalsIgnoreCase(mDataBindingDefinition.getTemplateName())) {
			mDataBindingDefinition.setTemplateName(templateName);
			setDataBindingDirty(true);
		}
	}

	/**
	 * @return contents of content stream
	 */
	public InputStream getDataBindingContentStream() {
		return DataBindingSaver.getDataBindingContentStream(mDataBindingDefinition);
	}

	public DataBindingDefinition getDataBindingDefinition() {
		return mDataBindingDefinition;
	}

	public void setDataBindingDefinition(DataBindingDefinition dataBindingDefinition) {
		mDataBindingDefinition = dataBindingDefinition;
		mDataBinding = null;
	}

	/**
	 * Set data binding definition and creates {@link #mDataBindingInfoAccess}
	 * 
	 * @param dataBindingDefinition
	 */
	private void changeDataBindingDefinition(DataBindingDefinition dataBindingDefinition) {
		if (dataBindingDefinition == null) {
			createEmptyDataBinding();
		} else {
			setDataBindingDefinition(dataBindingDefinition);
			// mDataBindingFile is non-null here, because loadFromFile reaches this branch only
			// after loading a given file.
			mDataBindingInfoAccess = new DataBindingInfoAccess(mDataBindingDefinition, mDataBindingFile.getProject());
		}
	}

	/**
	 * Full save: the buffer is committed or the file is written, and the connected translations
	 * are saved as well.
	 */
	public void saveDataBinding(IProgressMonitor monitor) {
		saveDataBinding(monitor, false);
	}

	/**
	 * Writes the definition into the open buffer without committing it.
	 */
	public void updateDataBindingFileBuffer() {
		if (mUpdateDataBingingBuffer) {
			saveDataBinding(null, true);
		}
	}

	/**
	 * Works only for an existing file, and asks CommonPlugin.validateEdit to allow the edit first;
	 * if refused, the monitor is cancelled. If no buffer is open and only the buffer was to be
	 * updated, nothing is written.
	 */
	private void saveDataBinding(IProgressMonitor monitor, boolean updateBufferOnly) {
		if (mDataBindingFile != null && mDataBindingFile.exists()) {
			ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(
					mDataBindingFile.getFullPath(), LocationKind.IFILE);
			IStatus validation = CommonPlugin.validateEdit(mDataBindingFile);

			if (validation.isOK()) {
				// The flag is set before the document text is replaced, so listeners notified
				// during set() see it.
				mUpdatingBuffer = true;
				try {
					if (buffer != null) {
						Document document = DataBindingSaver.getDataBindingDocument(mDataBindingDefinition);
						try {
							String serializedDocument = DOMUtils.serializeDocument(document);
							// Replacing the whole document text fires the buffer's document change
							// events.
							buffer.getDocument().set(serializedDocument);
							if (!updateBufferOnly) {
								// The second argument lets the commit overwrite the file even if
								// it changed on disk.
								buffer.commit(null, true);
								setDataBindingDirty(false);

								DocumentName docName = null;
								if (mDataBindingFile != null) {
									// The full path is prefixed with a backslash; for example
									// "/proj/a.dbd" becomes "\/proj/a.dbd" before DocumentName
									// parses it.
									docName = DocumentName.fromResourceName('\\' + mDataBindingFile.getFullPath().toString());
								}
								// getConnectedTranslations also connects the listener to each
								// locale's property file before they are saved.
								mDirtyTranslations.save(monitor, getConnectedTranslations(docName), docName);
							}
						} catch (Exception e) {
							CommonPlugin.logError(getClass(), "Error updating data binding document buffer.", e);
						}
					} else if (!updateBufferOnly) {
						try {
							InputStream stream = getDataBindingContentStream();
							// Both flags are set: force the write and keep local history.
							mDataBindingFile.setContents(stream, true, true, monitor);
							stream.close();
							setDataBindingDirty(false);

							DocumentName docName = null;
							if (mDataBindingFile != null) {
								docName = DocumentName.fromResourceName('\\' + mDataBindingFile.getFullPath().toString());
							}
							mDirtyTranslations.save(monitor, getConnectedTranslations(docName), docName);
						} catch (Exception e) {
							CommonPlugin.logError(getClass(), "Error saving data binding document.", e);
						}
					}
				} finally {
					mUpdatingBuffer = false;
				}
			} else if (monitor != null) {
				monitor.setCanceled(true);
			}
		}
		// Runs on every path, even when nothing was saved, so the next getDataBinding rebuilds
		// from the current definition.
		mDataBinding = null;
	}

	public boolean isDataBindingDirty() {
		// A binding without a file, such as one from createEmptyDataBinding alone, is never
		// reported dirty.
		if (mDataBindingFile != null && mDataBindingInfoAccess != null && mDataBindingInfoAccess.isDirty()) {
			return true;
		}
		return false;

	}

	/**
	 * Silently ignored before any binding has been loaded or created.
	 */
	public void setDataBindingDirty(boolean dirty) {
		if (mDataBindingInfoAccess != null) {
			mDataBindingInfoAccess.setDirty(dirty);
		}
	}

	public String getIconName() {
		// Each getter returns "" rather than null, so createLabels and the translation listener
		// can call string methods on the results.
		return mDataBindingDefinition != null && mDataBindingDefinition.getIconName() != null ? mDataBindingDefinition.getIconName()
				: "";
	}

	public String getImageName() {
		return mDataBindingDefinition != null && mDataBindingDefinition.getImageName() != null ? mDataBindingDefinition.getImageName()
				: "";
	}

	public String getDescription() {
		return mDataBindingDefinition != null && mDataBindingDefinition.getDescription() != null ? mDataBindingDefinition
				.getDescription() : "";
	}

	public String getTitle() {
		return mDataBindingDefinition != null && mDataBindingDefinition.getTitle() != null ? mDataBindingDefinition.getTitle() : "";
	}

	/**
	 * Each setter ignores the call when no definition exists; otherwise it marks the binding dirty
	 * and pushes the change to the buffer if enabled.
	 */
	public void setIconName(String value) {
		if (mDataBindingDefinition != null) {
			mDataBindingDefinition.setIconName(value);
			setDataBindingDirty(true);
			updateDataBindingFileBuffer();
		}
	}

	public void setImageName(String value) {
		if (mDataBindingDefinition != null) {
			mDataBindingDefinition.setImageName(value);
			setDataBindingDirty(true);
			updateDataBindingFileBuffer();
		}
	}

	public void setDescription(String value) {
		if (mDataBindingDefinition != null) {
			mDataBindingDefinition.setDescription(value);
			setDataBindingDirty(true);
			updateDataBindingFileBuffer();
		}
	}

	public void setTitle(String value) {
		if (mDataBindingDefinition != null) {
			mDataBindingDefinition.setTitle(value);
			setDataBindingDirty(true);
			updateDataBindingFileBuffer();
		}
	}

	/**
	 * Absolute template paths are resolved against the workspace root and relative ones against
	 * the project. Any exception, including a null project with a relative path or a member that
	 * is not a file, yields null.
	 */
	public static IFile getTemplateFromDataBinding(InputStream inputStream, IProject project) {
		if (inputStream != null) {
			try {
				DataBindingDefinition binding = DataBindingFactory.loadDataBinding(inputStream);
				if (binding != null && !StringUtilities.isEmpty(binding.getTemplateName())) {
					IPath path = new Path(binding.getTemplateName());
					IFile template;
					if (path.isAbsolute()) {
						template = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
					} else {
						template = (IFile) project.findMember(path);
					}

					return template;
				}
			} catch (Exception e) {
				// unreadable data binding: no template
			}
		}
		return null;
	}

	public static IFile getTemplateFromDataBinding(IFile file) {
		if (file != null) {
			try {
				// A CoreException from reading the contents also yields null.
				return getTemplateFromDataBinding(file.getContents(), file.getProject());
			} catch (CoreException e) {
				// file contents not accessible: no template
			}
		}
		return null;
	}

	public void updateTemplate(IFile file) {
		if (file != null) {
			// Stores the file's workspace path in the converted form that PathUtil.toMTextPath
			// returns.
			String template = PathUtil.toMTextPath(file.getFullPath(), true, false);
			setTemplateName(template);
		}
	}

	/**
	 * Returns the text file buffer for the given data binding file.
	 * 
	 * @param dataBindingFile the data binding file determining the file buffer
	 * @return the file buffer which is linked with the given data binding file or <code>null</code>
	 *         if no file buffer exists.
	 */
	public static ITextFileBuffer getDataBindingFileBuffer(IFile dataBindingFile) {
		// Returns null for a null file instead of asking the buffer manager.
		return dataBindingFile == null ? null : getDataBindingFileBuffer(dataBindingFile.getFullPath());
	}

	/**
	 * Returns the text file buffer for the given data binding file.
	 * 
	 * @param dataBindingFileName the full path for the data binding file
	 * @return the file buffer which is linked with the given data binding file or <code>null</code>
	 *         if no file buffer exists.
	 */
	public static ITextFileBuffer getDataBindingFileBuffer(IPath dataBindingFileName) {
		// Returns null when no buffer is connected for the path.
		return FileBuffers.getTextFileBufferManager().getTextFileBuffer(dataBindingFileName, LocationKind.IFILE);
	}

	/**
	 * Returns the name of the data mapping or data source bound to the given alias, or the alias
	 * itself if nothing is bound to it.
	 */
	public String getAliasName(String usesAlias) {
		// Only the first info for the alias counts; a mapping name is preferred over the data
		// source name.
		if (mDataBindingInfoAccess != null) {
			List<DataBindingInfoAccess.DataBindingInfo> infos = mDataBindingInfoAccess.getDataBindingInfos(usesAlias);

			if (infos.size() > 0) {
				DataBindingInfoAccess.DataBindingInfo dataBindingInfo = infos.get(0);
				DataBindingDefinition.DataMappingDefinition dataMapping = dataBindingInfo.getDataMapping();

				if (dataMapping != null) {
					return dataMapping.getName();
				}
				return dataBindingInfo.getDataSource().getName();
			}
		}
		return usesAlias;
	}

	/**
	 * @return an error message if the alias is required but not bound, <code>null</code> otherwise
	 */
	public String validateDataModelAlias(String alias, boolean isRequired) {
		// When the alias is not required, null is returned without any lookup.
		if (isRequired && mDataBindingInfoAccess != null) {
			List<DataBindingInfoAccess.DataBindingInfo> infos = mDataBindingInfoAccess.getDataBindingInfos(alias);

			if (infos.isEmpty()) {
				return Messages.format("NoDataSourceOrDataMapping", alias);
			}
		}
		return null;
	}

	/**
	 * 
	 * @return <code>true</code> if changes are currently written to the data binding file buffer,
	 *         <code>false</code> otherwise.
	 * @see #updateDataBindingFileBuffer()
	 */
	public boolean isUpdatingBuffer() {
		return mUpdatingBuffer;
	}

	/**
	 * Checks whether the file referenced by the template and the file referenced by the data
	 * binding are the same.
	 * 
	 * @param fromTemplate    the file location as set in the template.
	 * @param templateProject the project relative template locations are resolved against.
	 * @param fromDataBinding the file location as set in the data binding.
	 * @param type            the resource type this is checked for.
	 * @return <code>false</code> if the data binding references an existing file that differs from
	 *         the template's file, <code>true</code> otherwise.
	 */
	public boolean validateFiles(String fromTemplate, IProject templateProject, String fromDataBinding, ResourceType type) {
		// An empty data binding value always passes. Both values are adjusted with
		// fixFileExtension for the type and resolved to files; the data binding file is resolved
		// against the info access project, so getInfoAccess must not be null. The result is false
		// only when the data binding resolves to an existing file other than the template's; for
		// example, "a/b" in project P and "/P/a/b" resolve to the same file and pass.
		if (!StringUtilities.isEmpty(fromDataBinding)) {
			// convert the path names from mtext to Eclipse syntax.
			IPath fromTemplatePath = new Path(WorkspaceResourceUtils.fixFileExtension(fromTemplate, type));
			IFile fromTemplateFile;

			// With no template project, even a relative path is looked up from the workspace root.
			if (fromTemplatePath.isAbsolute() || templateProject == null) {
				fromTemplateFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(fromTemplatePath);
			} else {
				fromTemplateFile = (IFile) templateProject.findMember(fromTemplatePath);
			}
			IPath fromDataBindingPath = new Path(WorkspaceResourceUtils.fixFileExtension(fromDataBinding, type));
			IFile fromDataBindingFile;

			if (fromDataBindingPath.isAbsolute() || getInfoAccess().getProject() == null) {
				fromDataBindingFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(fromDataBindingPath);
			} else {
				fromDataBindingFile = (IFile) getInfoAccess().getProject().findMember(fromDataBindingPath);
			}

			// A data binding path that resolves to nothing is accepted.
			if (fromDataBindingFile == null || fromDataBindingFile.equals(fromTemplateFile)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Besides listing the translations, each locale's property file is connected to the
	 * dirty-state listener as a side effect.
	 */
	public List<Locale> getConnectedTranslations(DocumentName documentName) throws CoreException {
		List<Locale> result = CommonPlugin.getInstance().getAllTranslations(documentName);
		for (Locale locale : result) {
			IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
			mDirtyTranslations.connect(file);
		}
		return result;
	}

	public void dispose() {
		// Stops tracking every connected translation file.
		mDirtyTranslations.disconnect(false);
	}

	/**
	 * Works through title, description, icon and image in that order. A plain non-empty value is
	 * rewritten through its setter as key, semicolon and value, for example "Invoice" becomes
	 * "%Label0001;Invoice", which marks the binding dirty; its label gets the formatted value. A
	 * value already starting with % keeps its own key, and empty values add nothing.
	 */
	public InternationalLabelList createLabels() {
		InternationalLabelList list = new InternationalLabelList();
		String title = getTitle();
		String desc = getDescription();
		String icon = getIconName();
		String image = getImageName();
		if (!title.startsWith("%") && !title.equals("")) {
			setTitle(TITLE_RESOURCE_KEY + ";" + title);
			list.add(new InternationalLabel(TITLE_RESOURCE_KEY, CommonPlugin.formatToBeTranslatedLabel(title)));
		} else if (title.startsWith("%") && !title.equals("")) {
			// The keyed value is parsed by InternationalLabel, and only its default value is
			// reformatted.
			InternationalLabel il = new InternationalLabel(title);
			il.setDefaultValue(CommonPlugin.formatToBeTranslatedLabel(il.getDefaultValue()));
			list.add(il);
		}
		if (!desc.startsWith("%") && !desc.equals("")) {
			setDescription(DESCRIPTION_RESOURCE_KEY + ";" + desc);
			list.add(new InternationalLabel(DESCRIPTION_RESOURCE_KEY, CommonPlugin.formatToBeTranslatedLabel(desc)));
		} else if (desc.startsWith("%") && !desc.equals("")) {
			InternationalLabel il = new InternationalLabel(desc);
			il.setDefaultValue(CommonPlugin.formatToBeTranslatedLabel(il.getDefaultValue()));
			list.add(il);
		}

		// Icon and image follow the same rule as title and description.
		if (!icon.startsWith("%") && !icon.equals("")) {
			setIconName(ICON_RESOURCE_KEY + ";" + icon);
			list.add(new InternationalLabel(ICON_RESOURCE_KEY, CommonPlugin.formatToBeTranslatedLabel(icon)));
		} else if (icon.startsWith("%") && !icon.equals("")) {
			InternationalLabel il = new InternationalLabel(icon);
			il.setDefaultValue(CommonPlugin.formatToBeTranslatedLabel(il.getDefaultValue()));
			list.add(il);
		}

		if (!image.startsWith("%") && !image.equals("")) {
			setImageName(IMAGE_RESOURCE_KEY + ";" + image);
			list.add(new InternationalLabel(IMAGE_RESOURCE_KEY, CommonPlugin.formatToBeTranslatedLabel(image)));
		} else if (image.startsWith("%") && !image.equals("")) {
			InternationalLabel il = new InternationalLabel(image);
			il.setDefaultValue(CommonPlugin.formatToBeTranslatedLabel(il.getDefaultValue()));
			list.add(il);
		}
		return list;
	}

	/**
	 * Lets a resource bundle string editor read and write the title through the outer helper, so
	 * edits go through setTitle and its dirty and buffer handling.
	 */
	public class TitleTranslationKeyProvider implements IResourceBundleStringEditorHelper {
		public String getFreeTranslationResourceKey() {
			return TITLE_RESOURCE_KEY;
		}

		public void setDefaultLanguageValue(String value) {
			DataBindingHelper.this.setTitle(value);
		}

		public String getDefaultLanguageValue() {
			return DataBindingHelper.this.getTitle();
		}

		public Locale getCurrentLocale() {
			return null;
		}

		/**
		 * Delegates to getConnectedTranslations, so listing translations also connects their files
		 * to the dirty-state listener.
		 */
		public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException {
			return DataBindingHelper.this.getConnectedTranslations(documentName);
		}
	}

	/**
	 * Same bridge as the title provider, for the description.
	 */
	public class DescriptionTranslationKeyProvider implements IResourceBundleStringEditorHelper {
		public String getFreeTranslationResourceKey() {
			return DESCRIPTION_RESOURCE_KEY;
		}

		public void setDefaultLanguageValue(String value) {
			DataBindingHelper.this.setDescription(value);
		}

		public String getDefaultLanguageValue() {
			return DataBindingHelper.this.getDescription();
		}

		public Locale getCurrentLocale() {
			return null;
		}

		public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException {
			return DataBindingHelper.this.getConnectedTranslations(documentName);
		}

	}

	/**
	 * Same bridge as the title provider, for the icon name.
	 */
	public class IconTranslationKeyProvider implements IResourceBundleStringEditorHelper {
		public String getFreeTranslationResourceKey() {
			return ICON_RESOURCE_KEY;
		}

		public void setDefaultLanguageValue(String value) {
			DataBindingHelper.this.setIconName(value);
		}

		public String getDefaultLanguageValue() {
			return DataBindingHelper.this.getIconName();
		}

		public Locale getCurrentLocale() {
			return null;
		}

		public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException {
			return DataBindingHelper.this.getConnectedTranslations(documentName);
		}
	}

	/**
	 * Same bridge as the title provider, for the image name.
	 */
	public class ImageTranslationKeyProvider implements IResourceBundleStringEditorHelper {
		public String getFreeTranslationResourceKey() {
			return IMAGE_RESOURCE_KEY;
		}

		public void setDefaultLanguageValue(String value) {
			DataBindingHelper.this.setImageName(value);
		}

		public String getDefaultLanguageValue() {
			return DataBindingHelper.this.getImageName();
		}

		public Locale getCurrentLocale() {
			return null;
		}

		public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException {
			return DataBindingHelper.this.getConnectedTranslations(documentName);
		}
	}

	/**
	 * Built once per definition and reused until cleared. Without a file it returns null; if
	 * construction throws SAXException, null is returned and the next call tries again.
	 */
	public DocumentDataBindingImpl getDataBinding() {
		if (mDataBinding == null && mDataBindingFile != null) {
			DocumentName docName = DocumentName.fromResourceName('\\' + mDataBindingFile.getFullPath().toString());
			try {
				mDataBinding = new DocumentDataBindingImpl(docName, mDataBindingDefinition,
						CommonPlugin.getWorkbenchResourceProvider());
			} catch (SAXException e) {
				Debug.reportException("Failed to create data binding.", e);
				mDataBinding = null;
			}
		}

		return mDataBinding;
	}
}
