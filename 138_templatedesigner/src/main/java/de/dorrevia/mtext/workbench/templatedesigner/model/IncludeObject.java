/*
 * Wraps an include tag's syntax element as a designer node that cannot hold children, reading and
 * writing the included document name through that element and building its description from the
 * name. The element must be an AtomIncSyntax, since getIncludeFile and setIncludeFile cast it
 * without a check. copyFrom takes over only the include name of another IncludeObject.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomIncSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import org.eclipse.core.runtime.IPath;

/**
 * Model object for {@link AtomIncSyntax}
 */
public class IncludeObject extends AbstractDesignerObject
{
	public IncludeObject(ISyntaxElement element)
	{
		super(element);
	}

	@Override
	public String generateDescription()
	{
		DocumentName docName = getIncludeFile();
		String result;

		// When the tag names no document, getIncludeFile returns null and the description is an
		// empty string.
		if (docName != null)
		{
			// Kind of the included resource
			result = docName.isModelName() ? Messages.getString("IncludedModel") : Messages
					.getString("IncludedDocument");

			// The name is turned into an include document path, formatted by PathUtil.toMTextPath
			// and appended in double quotes after the kind label.
			IPath resontainer = PathUtil.fromDocumentName(docName, ResourceType.INCLUDE_DOCUMENT);
			result += " \"" + PathUtil.toMTextPath(resontainer, true) + "\"";
		}
		else
			result = "";
		return result;
	}

	/**
	 * Starts at 'INC' of include tag: [INC:...]
	 */
	@Override
	public ISourceCodeLine getStartingSourceLine()
	{
		AtomIncSyntax incSyntax = (AtomIncSyntax) getElement();
		if (incSyntax != null)
		{
			ISourceSnippet snippet = incSyntax.getSnippet();
			return snippet.get(incSyntax.getTag());
		}
		return null;
	}

	public DocumentName getIncludeFile()
	{
		// A missing name on the tag maps to null instead of a parsed DocumentName, so
		// generateDescription and copyFrom must check for null.
		String includeName = ((AtomIncSyntax) getElement()).getDocumentName();
		return includeName == null ? null : DocumentName.fromResourceName(includeName);
	}

	public void setIncludeFile(DocumentName name)
	{
		((AtomIncSyntax) getElement()).setDocumentName(name.toReference());
	}

	@Override
	public boolean canHaveChildren()
	{
		return false;
	}

	@Override
	public void copyFrom(AbstractDesignerObject source)
	{
		if (source instanceof IncludeObject)
		{
			DocumentName name = ((IncludeObject) source).getIncludeFile();
			// A source without an include name is skipped, so null never reaches setIncludeFile,
			// which calls toReference on its argument.
			if (name != null)
				this.setIncludeFile(name);
		}
	}
}
