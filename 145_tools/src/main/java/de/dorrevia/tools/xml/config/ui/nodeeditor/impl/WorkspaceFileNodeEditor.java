/*
 * Lets the user pick a workspace file through a dialog and writes the chosen path into the text
 * field, either as plain path text or as a normalized URI. loadEditorParameters reads the node's
 * editor parameters into fields. The dialog filter, the text conversions and the optional
 * open-in-editor button all read those fields later. The button is only built if mShowOpenInEditor
 * is already true when createChangeControl runs. When storedAsURI is set and enterAsURI is not,
 * changeValue turns typed text into a normalized URI for storage, and setControlValue turns stored
 * URIs back into readable text.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.SimpleFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.editor.EditorOpeningContext;
import de.dorrevia.mtext.workbench.common.provider.PathConverter;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.model.INodeGuiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;

public class WorkspaceFileNodeEditor extends FileNodeEditor {

	/**
	 * Value is a semicolon-separated extension list. An empty value or a single "*" means every
	 * extension.
	 */
	public static final String PARAM_NAME_ALLOWED_EXTENSIONS = "AllowedExtensions";

	public static final String PARAM_NAME_RELATIVE_PATH = "RelativePath";

	public static final String PARAM_NAME_CONTENT_FILTER = "ContentFilter";

	/**
	 * Attribute on each ContentFilter value item that names the file extension its regex applies
	 * to.
	 */
	public static final String PARAM_ITEM_NAME_CONTENT_FILTER = "extension";

	public static final String PARAM_NAME_ENTER_AS_URI = "enterAsURI";

	public static final String PARAM_NAME_STORED_AS_URI = "storedAsURI";

	public static final String PARAM_NAME_CONTENT_TYPE_FILTER = "contentTypeFilter";

	public static final String PARAM_NAME_SHOW_ALL_PROJECTS = "showAllProjects";

	public static final String PARAM_NAME_SHOW_OPEN_IN_EDITOR = "showOpenInEditor";

	private final static String[] ALL_EXTENSIONS = SimpleFileDialogFilter.ALL_EXTENSIONS;

	/**
	 * Set through setProject. Unless showAllProjects is set, it limits the dialog to this project.
	 * It is also the base for resolving the text in getSelectedFile. When null, the filter falls
	 * back to the project of the active editor's file.
	 */
	private IProject currentProject;

	private String[] mAllowedExtensions;

	private boolean mRelativePath;

	private String mContentFilter;

	private Pattern mContentFilterPattern;

	/**
	 * Filled in step with mContentExtensionFilterPatterns under the same keys, holding the
	 * uncompiled regex strings.
	 */
	private Map<String, String> mContentExtensionFilters;

	/**
	 * The filter looks these up with the lower-cased file extension, so only lower-case keys can
	 * match.
	 */
	private Map<String, Pattern> mContentExtensionFilterPatterns;

	private boolean mEnterAsURI;

	/**
	 * Always true when mEnterAsURI is true.
	 */
	private boolean mStoredAsURI;

	private String mContentTypeFilter;

	private boolean mShowAllProjects;

	private boolean mShowOpenInEditor;

	private Button mOpenButton;

	/**
	 * The next three values feed getDynamicDataProvider().resolveXPath. The pairs it returns are
	 * handed to the opened editor as a map stored under mOpenEditorParamName.
	 */
	private String mOpenEditorParamXPath;

	private String mOpenEditorParamXPathName;

	private String mOpenEditorParamXPathValue;

	private String mOpenEditorParamName;

	@Override
	protected void createChangeControl(Composite parent, FormToolkit toolkit)
	{
		if (mShowOpenInEditor)
		{
			// A two-column composite with no spacing or margins puts the change button and the
			// open button side by side in the one grid cell the superclass expects.
			Composite buttons = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			buttons.setLayout(layout);

			super.createChangeControl(buttons, toolkit);
			mOpenButton = toolkit.createButton(buttons, null, SWT.PUSH | SWT.FLAT);
			mOpenButton.setImage(XMLConfigUIPlugin.getImage("icons/open_editor.gif"));
			mOpenButton.setFont(parent.getFont());
			// Starts disabled. The modify listener below re-enables it on each text change, but
			// only while the text resolves to an accessible workspace file.
			mOpenButton.setEnabled(false);

			// Fixes the open button at its preferred size. adjustButtonSize later brings the
			// change button up to match.
			Point btnSize = mOpenButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			GridData layoutData = new GridData();
			layoutData.widthHint = btnSize.x;
			layoutData.heightHint = btnSize.y;
			mOpenButton.setLayoutData(layoutData);
			mOpenButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> openFileInEditor()));
			mTextField.addModifyListener(evt -> mOpenButton.setEnabled(getSelectedFile() != null));
		}
		else
			super.createChangeControl(parent, toolkit);
	}

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
	{
		int result = super.doFillIntoGrid(parent, toolkit, numColumns);
		// The change button has its layout data only after the superclass has filled the grid, so
		// the sizes are aligned here.
		adjustButtonSize();
		return result;
	}

	/**
	 * Raises the change button's width and height hints to the larger of the two buttons and never
	 * shrinks them. For example, a change button of 80x24 and an open button of 24x26 give the
	 * change button 80x26. It does nothing when no open button was created.
	 */
	private void adjustButtonSize()
	{
		if (mOpenButton != null)
		{
			Button changeButton = getChangeButton();
			GridData openLD = (GridData) mOpenButton.getLayoutData();
			GridData changeLD = (GridData) changeButton.getLayoutData();
			int w = Math.max(changeLD.widthHint, openLD.widthHint);
			int h = Math.max(changeLD.heightHint, openLD.heightHint);
			changeLD.widthHint = w;
			changeLD.heightHint = h;
		}
	}

	@Override
	protected void setChangeButtonText(String text)
	{
		// Changing the text or icon goes through the superclass first, so the size alignment is
		// applied again afterwards.
		super.setChangeButtonText(text);
		adjustButtonSize();
	}

	@Override
	protected void setChangeButtonIcon(Image image)
	{
		super.setChangeButtonIcon(image);
		adjustButtonSize();
	}

	/**
	 * Trims and lower-cases the parameter, then splits it on ';'. For example, "XML; Xsd" gives
	 * ["xml", "xsd"]. StringTokenizer drops empty tokens between consecutive separators. A missing
	 * or blank value, or the single token "*", gives ALL_EXTENSIONS. A list such as "xml;*" is
	 * kept as given. As a side effect, mRelativePath is updated, but only when the RelativePath
	 * parameter is present.
	 */
	private String[] resolveAllowedExtensions()
	{
		String extensionsString = getEditorParamValue(PARAM_NAME_ALLOWED_EXTENSIONS);

		ArrayList<String> extensionList = null;
		if (extensionsString != null)
		{
			extensionsString = extensionsString.trim().toLowerCase();
			StringTokenizer st = new StringTokenizer(extensionsString, ";", false);
			extensionList = new ArrayList<>();
			while (st.hasMoreTokens())
			{
				String nextToken = st.nextToken();
				String token = nextToken.trim();
				extensionList.add(token);

			}
		}

		Boolean relative = getEditorBooleanParamValue(PARAM_NAME_RELATIVE_PATH);
		if (relative != null)
			mRelativePath = relative.booleanValue();

		String[] result;
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(extensionsString) || extensionList == null
		        || extensionList.size() == 0 || (extensionList.size() == 1 && extensionList.get(0).equals("*")))
			result = ALL_EXTENSIONS;
		else
		{
			result = extensionList.toArray(new String[extensionList.size()]);
		}
		return result;
	}

	public void setProject(IProject project)
	{
		currentProject = project;
	}

	protected String convertToText(IResource resource)
	{
		String result;
		// In URI mode, the resource's full workspace path is converted to an MText path and then
		// to a normalized URI. Otherwise PathConverter applies the relative-path setting.
		if (mEnterAsURI)
			result = DocumentNameUriUtil.toNormalizedURI(DocumentName.fromPath(PathUtil.toMTextPath(resource.getFullPath(), false, false)));
		else
			result = PathConverter.convertToText(resource, mRelativePath);
		return result;
	}

	/**
	 * Derives the dialog's initial selection from the current text, then opens the dialog. It
	 * returns the converted text of the chosen file, or null when the dialog is cancelled or the
	 * selection is not a file.
	 */
	@Override
	protected String changePressed()
	{
		String initialDialogSelection;
		String text = getTextControl().getText();
		if (mEnterAsURI)
		{
			DocumentName fromUri = StringUtilities.isEmpty(text) ? null : DocumentNameUriUtil.fromUri(text);
			if (fromUri != null)
				initialDialogSelection = fromUri.toString();
			else
				initialDialogSelection = "";
		}
		else
		{
			try
			{
				// Text that cannot be parsed as a resource location gives an empty initial
				// selection instead of an error.
				ResourceLocation location = ResourceLocation.resolveResourceLocation(text, null);
				if (location != null)
					initialDialogSelection = location.getName().toString();
				else
					initialDialogSelection = "";
			}
			catch (URISyntaxException | ParseException e)
			{
				initialDialogSelection = "";
			}
		}

		// A selection still in URI form is reduced to its document name string.
		DocumentName name = DocumentNameUriUtil.fromUri(initialDialogSelection);
		if (name != null)
			initialDialogSelection = name.toString();

		IFile file = getWorkbenchFile(initialDialogSelection);
		if (file == null)
			return null;

		return convertToText(file);
	}

	/**
	 * Scope: null when all projects are shown. Otherwise it is the project set through setProject,
	 * or the project of the file in the active editor.
	 */
	private IFileDialogFilter getFileDialogFilter()
	{
		IProject project;
		if (!mShowAllProjects)
		{
			project = this.currentProject;
			if (this.currentProject == null)
			{
				IEditorInput editorInput = EclipseUtils.getActiveWorkbenchEditor().getEditorInput();
				if (editorInput instanceof IFileEditorInput)
				{
					IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
					IFile file = fileEditorInput.getFile();
					project = file.getProject();
				}
			}
		}
		else
			project = null;

		// Checks run in this order: the extension check in the superclass, then the content type,
		// then the content regex.
		IFileDialogFilter fileDialogFilter = new SimpleFileDialogFilter(project, mAllowedExtensions)
		{
			@Override
			public boolean accept(IFile file)
			{

				boolean accept = super.accept(file);
				if (!accept)
					return false;

				// When a content type filter is set and the description can be read, the content
				// type alone decides acceptance and no regex is applied. A CoreException is
				// logged, and the check falls through to the regex step.
				if (mContentTypeFilter != null)
				{
					try
					{
						IContentDescription contentDescription = file.getContentDescription();
						if (contentDescription == null || contentDescription.getContentType() == null)
							return false;
						return mContentTypeFilter.equals(contentDescription.getContentType().getId());
					}
					catch (CoreException e)
					{
						CommonPlugin.logError(WorkspaceFileNodeEditor.class, "Error getting content type", e);
					}
				}

				// A non-empty per-extension map takes precedence over the single mContentFilter
				// pattern. A file whose extension has no entry gets no pattern and is accepted.
				Pattern pattern = null;
				if (mContentExtensionFilterPatterns != null && !mContentExtensionFilterPatterns.isEmpty())
				{
					String fileExtension = normName(file.getFileExtension());
					pattern = mContentExtensionFilterPatterns.get(fileExtension);
				}
				else
				{
					if (mContentFilterPattern != null)
						pattern = mContentFilterPattern;
				}

				if (pattern == null)
					return true;

				InputStream contents;
				try
				{
					contents = file.getContents();
				}
				catch (CoreException e)
				{
					// A failure to open the file's contents escapes accept as an unchecked
					// exception.
					throw new RuntimeException(e);
				}

				String fileContent;

				try
				{
					// The whole file is read into memory using the platform default charset,
					// because the InputStreamReader is given no charset.
					fileContent = StreamUtilities.readString(new InputStreamReader(contents));
				}
				finally
				{
					try
					{
						contents.close();
					}
					catch (IOException e)
					{
					}
				}

				Matcher matcher = pattern.matcher(fileContent);
				// find() accepts a match anywhere in the content. The pattern does not have to
				// cover the whole file.
				boolean result = matcher.find();
				return result;
			}
		};
		return fileDialogFilter;
	}

	/**
	 * Opens the modal dialog and returns the first result only if it is an IFile. Cancelling the
	 * dialog, an empty result or a non-file selection all give null.
	 */
	private IFile getWorkbenchFile(String initialSelection)
	{
		IFileDialogFilter fileDialogFilter = getFileDialogFilter();

		WorkspaceFileDialog dialog = new WorkspaceFileDialog(getTextControl().getShell(), fileDialogFilter,
		        initialSelection, false, false);

		if (dialog.open() == Window.OK)
		{
			Object[] result = dialog.getResult();
			if (result.length > 0)
			{
				if (result[0] instanceof IResource)
				{
					Object _result = dialog.getFirstResult();
					if (_result instanceof IFile)
						return (IFile) _result;
				}
			}
		}
		return null;
	}

	@Override
	protected void loadEditorParameters()
	{
		super.loadEditorParameters();
		// Also updates mRelativePath.
		mAllowedExtensions = resolveAllowedExtensions();

		INodeGuiInfo.IEditorParam contentFilterParam = getEditorParam(PARAM_NAME_CONTENT_FILTER);
		// When the ContentFilter parameter has value items, each item becomes an
		// extension-specific pattern. A null item array means the plain value is used as a single
		// pattern. An empty array sets neither.
		if (contentFilterParam != null)
		{
			INodeGuiInfo.IEditorParamValueItem[] contentFilterItems = contentFilterParam.getValueItems();
			if (contentFilterItems != null)
			{
				if (contentFilterItems.length > 0)
				{
					mContentExtensionFilters = new HashMap<>();
					mContentExtensionFilterPatterns = new HashMap<>();

					for (int i = 0, size = contentFilterItems.length; i < size; i++)
					{
						INodeGuiInfo.IEditorParamValueItem item = contentFilterItems[i];
						String value = item.getValue();
						// Items whose value resolves to null are skipped. An invalid regex throws
						// PatternSyntaxException here, at load time.
						String filter = contentFilterParam.resolve(value, null);
						String extension = item.getAttribute(PARAM_ITEM_NAME_CONTENT_FILTER);
						if (filter != null)
						{
							// The flags make the regex case-insensitive, let ^ and $ match at line
							// ends, and let "." match line breaks.
							Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
							mContentExtensionFilters.put(extension, filter);
							mContentExtensionFilterPatterns.put(extension, pattern);
						}
					}
				}
			}
			else
			{
				String contentFilter = contentFilterParam.getValue();
				if (!StringUtilities.isEmpty(contentFilter))
				{
					mContentFilter = contentFilter;
					mContentFilterPattern = Pattern.compile(mContentFilter, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
				}
			}
		}

		mEnterAsURI = getEditorBooleanParamValue(PARAM_NAME_ENTER_AS_URI, false);
		mStoredAsURI = mEnterAsURI ? true : getEditorBooleanParamValue(PARAM_NAME_STORED_AS_URI, mEnterAsURI);
		mContentTypeFilter = getEditorParamValue(PARAM_NAME_CONTENT_TYPE_FILTER);

		mShowAllProjects = getEditorBooleanParamValue(PARAM_NAME_SHOW_ALL_PROJECTS, false);
		mShowOpenInEditor = getEditorBooleanParamValue(PARAM_NAME_SHOW_OPEN_IN_EDITOR, false);

		mOpenEditorParamXPath = getEditorParamValue("openInEditorParamXPath");
		mOpenEditorParamXPathName = getEditorParamValue("openInEditorParamXPathName");
		mOpenEditorParamXPathValue = getEditorParamValue("openInEditorParamXPathValue");
		mOpenEditorParamName = getEditorParamValue("openInEditorParamName");
	}

	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		String newControlValue;
		// Only stored URIs are converted, into unescaped URI text for display. Values that are not
		// URIs are shown as they are.
		if (newValue != null && mStoredAsURI && !mEnterAsURI)
		{
			DocumentName fromUri = DocumentNameUriUtil.fromUri(newValue);
			if (fromUri != null)
				newControlValue = DocumentNameUriUtil.toUnescapedURI(fromUri);
			else
				newControlValue = newValue;
		}
		else
			newControlValue = newValue;

		super.setControlValue(newControlValue, disableFireListener);
	}

	@Override
	protected boolean changeValue(String newValue)
	{
		String newStoreValue;
		// Typed text is resolved against the full path of the file being edited and stored as a
		// normalized URI. Text that cannot be resolved is stored as null. An empty string passes
		// through unchanged, and parse errors throw a RuntimeException.
		if (newValue != null && newValue.length() != 0 && mStoredAsURI && !mEnterAsURI)
		{
			DocumentName path;
			try
			{
				String base = getDynamicDataProvider().getEditorFile().getFullPath().toString();
				ResourceLocation resourceLocation = ResourceLocation.resolveResourceLocation(newValue, base);
				if (resourceLocation != null)
					path = resourceLocation.getName();
				else
					path = null;
			}
			catch (URISyntaxException e)
			{
				throw new RuntimeException(e);
			}
			catch (ParseException e)
			{
				throw new RuntimeException(e);
			}
			if (path != null)
				newStoreValue = DocumentNameUriUtil.toNormalizedURI(path);
			else
				newStoreValue = null;
		}
		else
			newStoreValue = newValue;

		return super.changeValue(newStoreValue);
	}

	@Override
	protected String getValue()
	{
		return super.getValue();
	}

	private String normName(String name)
	{
		// files without an extension have no name to normalize
		return name == null ? null : name.toLowerCase();
	}

	private IFile getSelectedFile()
	{
		String base = currentProject == null ? null : "mtx://" + currentProject.getName();
		DocumentName documentName = DocumentNameUriUtil.fromUri(mTextField.getText(), base);
		if (documentName != null)
		{
			IResource resource = PathConverter.convertToResource(currentProject, documentName.toReference());
			if (resource instanceof IFile)
			{
				IFile file = (IFile) resource;
				if (file.isAccessible())
					return file;
			}
		}
		return null;
	}

	/**
	 * The XPath pairs and the file are resolved right away. The editor itself is opened later on
	 * the UI thread.
	 */
	private void openFileInEditor()
	{
		final NameValuePair[] params = mOpenEditorParamXPath == null ? null : getDynamicDataProvider().resolveXPath(mOpenEditorParamXPath, mOpenEditorParamXPathName,
		        mOpenEditorParamXPathValue);
		final IFile file = getSelectedFile();

		if (file != null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, Object> editorParams = null;

					// A duplicate pair name keeps the last value.
					HashMap<String, String> momsParamMap = new HashMap<>();
					if (params != null && mOpenEditorParamName != null)
					{
						for (NameValuePair p : params)
							momsParamMap.put(p.getName(), p.getValue());
						editorParams = new HashMap<>();
						editorParams.put(mOpenEditorParamName, momsParamMap);
					}

					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					// The push and the pop in finally bracket IDE.openEditor, so the parameters
					// are visible only while the editor opens, even when opening fails. They are
					// pushed only when the XPath gave pairs and a parameter name is configured.
					if (editorParams != null)
						EditorOpeningContext.push(editorParams);
					try
					{
						IDE.openEditor(page, file, true);
					}
					catch (PartInitException e)
					{
						CommonPlugin.displayErrorMessage(getShell(), "Error", e.getMessage());
					}
					finally
					{
						if (editorParams != null)
							EditorOpeningContext.pop();
					}
				}
			});
		}
	}
}
