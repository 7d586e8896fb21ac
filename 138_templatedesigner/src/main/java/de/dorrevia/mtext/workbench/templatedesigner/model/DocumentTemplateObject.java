package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomBaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomProSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSerialSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Model object for the whole template - corresponds to a {@link MTextDocumentSyntax}
 */
public class DocumentTemplateObject extends AbstractDesignerObject implements IDataProviderDesignerObject
{
	public enum DocumentTemplateItemType
	{
		MODEL, LOOP, SET, WITH, CONDITION, CONDITION_ELSE, CONDITION_THEN, USES, TEMPLATE, INSERTION_POINT, INCLUDE, SWITCH, CASE, CASE_DEFAULT
	}

	/**
	 * Kept in insertion order, which addChildElement uses to place each new LOAD tag after the
	 * previous one.
	 */
	private List<UsesObject> mDataProviders = new ArrayList<UsesObject>();

	private SerialObject mSerialObject;

	private IFile mTemplateResource;

	public DocumentTemplateObject(MTextDocumentSyntax element)
	{
		super(element);
	}

	/**
	 * Get all data providers references at header of DSC-code.
	 */
	public List<UsesObject> getDataProviders()
	{
		return mDataProviders;
	}

	@Override
	public void addChild(AbstractDesignerObject child, boolean handleSyntaxElement)
	{
		if (child instanceof UsesObject)
		{
			// A provider already in the list is ignored, so its syntax element is not added twice.
			if (!mDataProviders.contains(child))
			{
				mDataProviders.add((UsesObject) child);

				// The provider is appended before addChildElement runs, so there it is always the
				// last list entry.
				if (handleSyntaxElement) this.addChildElement(child.getElement());
			}
		}
		else if (child instanceof SerialObject)
		{
			// Only one serial object is kept; a new one replaces the stored reference.
			mSerialObject = (SerialObject) child;

			if (handleSyntaxElement)
			{
				this.addChildElement(child.getElement());
				child.updateSourceCodePosition();
			}
		}
		else
			super.addChild(child, handleSyntaxElement);
	}

	@Override
	public void removeChild(AbstractDesignerObject child, boolean handleSyntaxElement,
			boolean destroyElement)
	{
		if (child instanceof UsesObject)
		{
			mDataProviders.remove(child);

			if (handleSyntaxElement) this.removeChildElement(child.getElement(), destroyElement);
		}
		else if (child instanceof SerialObject)
		{
			mSerialObject = null;

			if (handleSyntaxElement) this.removeChildElement(child.getElement(), destroyElement);
		}
		else
			super.removeChild(child, handleSyntaxElement, destroyElement);
	}

	/**
	 * Root element has no description since it includes complete template.
	 */
	@Override
	public String generateDescription()
	{
		return "";
	}

	@Override
	protected void addChildElement(ISyntaxElement child)
	{
		ISyntaxElement element = this.getElement();

		// Place DSC-Code "LOAD" at right position
		if (child instanceof AtomUsesSyntax)
		{
			int targetIndex = 0;

			// The new provider is already in the list, so more than one entry means an earlier
			// LOAD exists; with [A, B, C] and C new, C goes right after B.
			if (mDataProviders.size() > 1)
			{
				// LOAD should be placed after the previous LOAD
				ISyntaxElement lastDataProviderSyntax = mDataProviders.get(mDataProviders.size() - 2).getElement();
				targetIndex = element.indexOf(lastDataProviderSyntax) + 1;
			}
			else
			{
				// First LOAD, insert it at first position which is not a base or DSC tag
				targetIndex = findPositionForUsesElement(element);
			}

			// The target index is computed before appending, so appending does not shift it.
			element.addChild(child);
			int currentLocation = element.indexOf(child);
			element.moveChild(currentLocation, targetIndex);
			child.fullUpdate();
		}
		else
			super.addChildElement(child);
	}

	/**
	 * Finds the first child position that is neither a base nor a DSC element.
	 */
	private int findPositionForUsesElement(ISyntaxElement element)
	{
		if (element != null)
		{
			// Defaults to the position after the last child, or 0 when there are no children.
			int result = element.getChildCount();

			for (int i = 0; i < element.getChildCount(); i++)
			{
				ISyntaxElement child = element.getChild(i);
				Class childClass = child.getClass();
				// Exact class comparison, so subclasses of these syntax types also end the header.
				if (childClass != AtomBaseSyntax.class && childClass != AtomDscSyntax.class)
				{
					result = i;
					break;
				}
			}
			return result;
		}
		// A missing element gives 0.
		return 0;
	}

	/**
	 * Document level description cannot be moved
	 */
	@Override
	public boolean canMoveDown()
	{
		return false;
	}

	/**
	 * Document level description cannot be moved
	 */
	@Override
	public boolean canMoveUp()
	{
		return false;
	}

	@Override
	public ISourceCodeLine getStartingSourceLine()
	{
		// Content starts after the serial tag, else after the last LOAD, else after the last base
		// or DSC element; without any header the result is null.
		if (mSerialObject != null)
		{
			return getLastLine(mSerialObject.getElement().getSnippet());
		}
		if (mDataProviders.size() > 0)
		{
			int index = mDataProviders.size() - 1;
			return getLastLine(mDataProviders.get(index).getElement().getSnippet());
		}
		int base = this.findPositionForUsesElement(this.getElement());

		// A base of 0 means there is no header element before it.
		if (base > 0)
		{
			return getLastLine(getElement().getChild(base - 1).getSnippet());
		}
		else
			return null;
	}

	private ISourceCodeLine getLastLine(ISourceSnippet snippet)
	{
		// Assumes a non-empty snippet; its last line is returned.
		if (snippet != null)
			return snippet.get(snippet.size() - 1);
		else
			return null;
	}

	@Override
	public boolean canDelete()
	{
		return false;
	}

	@Override
	public String getAlias()
	{
		if (mSerialObject == null) return "";

		return mSerialObject.getAlias();
	}

	@Override
	public void setAlias(String value)
	{
		// Requires a serial object; unlike getAlias this does not handle a missing one.
		mSerialObject.setAlias(value);
	}

	@Override
	public String getDataProvider()
	{
		if (mSerialObject == null) return "";

		return mSerialObject.getDataProvider();
	}

	@Override
	public void setDataProvider(String value)
	{
		mSerialObject.setDataProvider(value);
	}

	public SerialObject getSerialObject()
	{
		return mSerialObject;
	}

	public void clearSerialObject()
	{
		// Removes the serial object and destroys its syntax element.
		this.removeChild(mSerialObject, true, true);
	}

	/**
	 * Find PROTECT-Tag following the header elements (DSC, base, LOAD and serial tags).
	 */
	public AtomProSyntax findProOnElement()
	{
		ISyntaxElement element = getElement();

		if (element != null)
		{
			for (int i = 0; i < element.getChildCount(); i++)
			{
				ISyntaxElement child = element.getChild(i);

				// Header elements are skipped; PROTECT is only found if it is the first element
				// after them and isProtect is true.
				if ((child instanceof AtomMTextSyntax)
						&& MTextCommand.DSC.equals(((AtomMTextSyntax) child).getOperationCode()))
				{
					continue;
				}
				else if (child instanceof AtomBaseSyntax)
				{
					continue;
				}
				else if (child instanceof AtomUsesSyntax)
				{
					continue;
				}
				else if (child instanceof AtomSerialSyntax)
				{
					continue;
				}
				else if (child instanceof AtomProSyntax && ((AtomProSyntax) child).isProtect())
				{
					return (AtomProSyntax) child;
				}
				break;
			}
			return null;
		}
		else
			return null;
	}

	/**
	 * Adds, updates or removes the PROTECT-Tag of the template.
	 */
	public void protectContent(boolean protect, AllowedOperation[] operation)
	{
		AtomProSyntax proOnElement = findProOnElement();
		ISyntaxElement root = getElement();

		if (protect)
		{
			// Protect is missing
			if (proOnElement == null)
			{
				// The new tag gets its own single-line snippet in the template's source code.
				proOnElement = new AtomProSyntax(null, new SingleLineSourceSnippet(root.getSourceCode()), true,
						operation);
				root.addChild(proOnElement);
				root.fullUpdate();

				if (root.getChildCount() > 0)
				{
					// Move element to start or if base tag is used, after this tag.
					ISyntaxElement firstChild = root.getChild(0);

					// Only the first child is checked, so PROTECT goes before a DSC tag at index
					// 0.
					if (firstChild instanceof AtomBaseSyntax)
					{
						root.moveChild(root.indexOf(proOnElement), 1);
						this.moveSourceCodeAfter(proOnElement, firstChild);
					}
					else
					{
						root.moveChild(root.indexOf(proOnElement), 0);
						this.moveSourceCodeBefore(proOnElement, firstChild);
					}
				}
			}
			// Protect is present, update operations of it
			else
				proOnElement.setAllowedOperations(operation);
		}

		// Protect is present and should be removed, remove tag and its source code.
		if (!protect && proOnElement != null) root.remove(proOnElement, true);
	}

	/**
	 * Returns the data provider whose alias matches the given name, ignoring case, or
	 * <code>null</code> if there is none.
	 */
	public UsesObject findDataModel(String dataReference)
	{
		for (UsesObject dataProvider : mDataProviders)
		{
			// The first match wins; aliases are compared ignoring case.
			if (StringUtilities.equalsIgnoreCase(dataProvider.getAlias(), dataReference))
				return dataProvider;
		}
		return null;
	}

	/**
	 * Deliberately empty: the root's source code is never moved.
	 */
	@Override
	protected void moveSourceCodeOnBeginning(ISyntaxElement element)
	{
	}

	/**
	 * Deliberately empty: nothing is copied into the root.
	 */
	@Override
	public void copyFrom(AbstractDesignerObject source)
	{
	}

	@Override
	public DocumentTemplateObject getRoot()
	{
		return this;
	}

	public IFile getTemplateResource()
	{
		return mTemplateResource;
	}

	public void setTemplateResource(IFile templateFile)
	{
		mTemplateResource = templateFile;
	}
}
