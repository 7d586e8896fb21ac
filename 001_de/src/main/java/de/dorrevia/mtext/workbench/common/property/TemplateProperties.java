/*
 * Keeps per-template settings on top of ResourceProperties, chiefly the name of a test data
 * binding document, and resolves that name to workspace files. Static helpers check whether a file
 * is a template, read the stored name between a load and a release, and locate the matching data
 * binding file. An instance also resolves the test document's path and keeps the TestDocument it
 * builds, which supplies the syntax requested through TestDocumentSyntaxProvider.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.TestDocument;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class TemplateProperties extends ResourceProperties implements TestDocumentSyntaxProvider
{
	public static final String TEST_DATA_BINDING_DOCUMENT_PROPERTY = "testDataBindingDocument";

	private TestDocument mTestDocument;

	private TemplateProperties(IFile modelFile)
	{
		super(modelFile);
	}

	/**
	 * Reuses the cached properties for the file when they are TemplateProperties; otherwise,
	 * including when nothing is cached, a new instance is made.
	 */
	public static TemplateProperties getTemplateProperties(IFile modelFile)
	{
		final ResourceProperties properties = ResourceProperties.getCached(modelFile);
		final TemplateProperties result = properties instanceof TemplateProperties ? (TemplateProperties) properties : null;
		return result == null ? new TemplateProperties(modelFile) : result;
	}

	public void setTestDataBindingDocument(String document)
	{
		setProperty(TEST_DATA_BINDING_DOCUMENT_PROPERTY,document,document);
	}

	public String getTestDataBindingDocument()
	{
		return (String)getProperty(TEST_DATA_BINDING_DOCUMENT_PROPERTY);
	}

	public static boolean isTemplateFile(final IFile file)
	{
		if (null != file && ResourceType.TEMPLATE.equals(ResourceType.fromFilename(file.getFullPath().toString())))
			return true;

		return false;
	}

	/**
	 * Returns null for a non-template file or when loading or reading throws; release runs after
	 * every load attempt.
	 */
	public static String getDataBindingFileName(final IFile file)
	{
		if (isTemplateFile(file)){
			final TemplateProperties properties = getTemplateProperties(file);
			String dataBindingFile;
			try {
				properties.load(null);
				dataBindingFile = properties.getTestDataBindingDocument();
			} catch (Exception e) {
				dataBindingFile = null;
			} finally {
				properties.release();
			}
			return dataBindingFile;
		}
		return null;
	}

	public static IFile getTestDataBindingFile(final IFile templateFile)
	{
		final String dataBindingFile = getDataBindingFileName(templateFile);
		if (null != dataBindingFile && !dataBindingFile.equals("")) {
			String fn = PathUtil.toWorkspacePath(dataBindingFile);
			final String ext = ".dataBinding"; //$NON-NLS-1$
			// A name containing no dot at all gets the extension, e.g. "data/orders" becomes
			// "data/orders.dataBinding", while "orders.xml" is kept as is.
			if (!fn.contains(".") && !fn.endsWith(ext)) //$NON-NLS-1$
				fn += ext;
			final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// The workspace root is searched first, then the template's own project.
			IFile file = (IFile)root.findMember(fn);
			if (null == file)
				file = (IFile)templateFile.getProject().findMember(fn);
			return file;
		}
		return null;
	}

	/**
	 * Null when no name is stored, the name is empty, or no path is derived; an
	 * IllegalArgumentException from the lookup is logged and also gives null. The workspace root
	 * is searched before the property file's project.
	 */
	public IFile getTestDocumentFile()
	{
		final DocumentName document = DocumentName.fromPath(getTestDataBindingDocument());
		if (null == document)
			return null;

		if (document.getName().length() == 0)
			return null;

		final IPath path = PathUtil.fromDocumentName(document,null);
      if (path != null) {
	      try {
	      	IFile result = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
	      	if (result == null)
	      		result = (IFile)getPropertyFile().getProject().findMember(path);

	      	return result;
	      } catch (IllegalArgumentException e) {
	      	CommonPlugin.logError(this.getClass(),"Invalid test document path: " + path); //$NON-NLS-1$
         }
      }

		return null;
	}

	public TestDocument getTestDocument()
	{
		// Built once and then kept; while no file is found the field stays null and the lookup is
		// repeated on the next call.
		if (null == mTestDocument) {
   		final IFile file = getTestDocumentFile();
   		if (null != file)
   			mTestDocument = new TestDocument(file);
		}
		return mTestDocument;
	}

	/**
	 * Passes searchOpened to the test document's getDocument; returns null when no test document
	 * can be resolved.
	 */
	public MTextDocumentSyntax getTestDocumentSyntax(final SyntaxAnalysisHelper helper, final boolean searchOpened) throws IOException
	{
		final TestDocument testDocument = getTestDocument();
		if (null != testDocument)
			return testDocument.getDocument(searchOpened);
		else
			return null;
	}
}
