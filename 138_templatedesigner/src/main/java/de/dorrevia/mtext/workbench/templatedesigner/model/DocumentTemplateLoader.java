package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerEditor;

import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Loader for creating the model of a document template.
 */
public class DocumentTemplateLoader
{
	/**
	 * Creates a new document template object containing the object model of the template.
	 */
	public static DocumentTemplateObject loadDocumentTemplate(IFile sourceFile)
	{
		SourceCode sourceCode = new SourceCode();

		try
		{
			// Decodes with the file's own charset; the reader is closed in the finally block even
			// when reading fails.
			InputStreamReader reader = new InputStreamReader(sourceFile.getContents(), sourceFile.getCharset());
			try
			{
				sourceCode.read(reader);
			}
			finally
			{
				reader.close();
			}

			// A null syntax tree makes the overload build a fresh tree, and no document name is
			// passed.
			DocumentTemplateObject templateObject = DocumentTemplateLoader.loadDocumentTemplate(null, null, sourceFile
					.getProject(), sourceCode, sourceFile);

			return templateObject;
		}
		catch (IOException e)
		{
			CommonPlugin.logError(DocumentTemplateLoader.class, "Unable to read source code from file");
		}
		catch (CoreException e)
		{
			CommonPlugin.logError(DocumentTemplateLoader.class, "Unable to read source code from file");
		}
		// Read failures are only logged, so callers get null rather than an exception.
		return null;
	}

	/**
	 * Creates a new document template object containing the object model of the template.
	 * 
	 * @param syntaxTree
	 *            syntax tree of the template or <code>null</code> if it needs to be created
	 * @param documentName
	 *            name of the template document
	 * @param project
	 *            project of the template resource
	 * @param sourceCode
	 *            source code to use for the syntax tree
	 * @param templateFile
	 *            resource used as target of the document template
	 * @return the object model containing the document template
	 */
	public static DocumentTemplateObject loadDocumentTemplate(MTextDocumentSyntax syntaxTree,
			DocumentName documentName, IProject project, SourceCode sourceCode, IFile templateFile)
	{
		MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();

		try
		{
			MTextDocumentSyntax changedSyntaxTree = syntaxFactory.buildSyntaxTree(documentName, sourceCode);
			// Without a tree the fresh one is used as is; otherwise the caller's tree object is
			// kept and updated in place by merging.
			if (syntaxTree == null)
			{
				syntaxTree = changedSyntaxTree;
			}
			else
			{
				// The loading flag is on only during the merge and is reset in finally, even if
				// the merge throws.
				syntaxTree.setLoading(true);
				try
				{
					syntaxTree.mergeChanges(changedSyntaxTree);
				}
				finally
				{
					syntaxTree.setLoading(false);
				}
			}

			// This can only be null when no tree was passed in and the factory built none.
			if (syntaxTree == null)
			{
				return null;
			}

			// The cast relies on the factory creating a DocumentTemplateObject for a document
			// syntax root.
			DocumentTemplateObject mMTextDocumentTemplateObject = (DocumentTemplateObject) DesignerObjectFactory
					.createDesignerObject(null, syntaxTree, false);
			mMTextDocumentTemplateObject.setTemplateResource(templateFile);

			return mMTextDocumentTemplateObject;
		}
		catch (IOException e)
		{
			CommonPlugin.logError(TemplateDesignerEditor.class, "Error reading template object model from source", e);
			return null;
		}
		catch (RuntimeException e)
		{
			// Runtime failures while building the model are also logged and turned into a null
			// result.
			CommonPlugin.logError(TemplateDesignerEditor.class, "Error reading template object model from source", e);
			return null;
		}
	}
}
