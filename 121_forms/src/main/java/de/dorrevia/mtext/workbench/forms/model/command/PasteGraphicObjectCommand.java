package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.FormsDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;

/**
 * Applies pasted model objects to the target edit part
 */
public class PasteGraphicObjectCommand extends DropGraphicObjectCommand
{
	public PasteGraphicObjectCommand(FormsDesignerGraphicalEditor editorPart, DesignerObject parentSyntaxHolder, DesignerObject successor) throws ClassCastException
	{
		super(editorPart, parentSyntaxHolder, successor);
	}

	/**
	 * The superclass recurses through this override, so the check runs again for every subtree.
	 * When it fails, that whole subtree is skipped.
	 */
	@Override
  protected void createModelObjects(ISyntaxElement parentElement, DesignerObjectRoot parentModel,
			ModelFactory modelFactory, int pastePositionDiff, FormsDesignerCopyPasteEntry clipboardEntry)
	{
		// check if the drop is allowed
		if (canCreateModelObjects(parentElement))
		{
			super.createModelObjects(parentElement, parentModel, modelFactory, pastePositionDiff, clipboardEntry);
		}
	}

	private boolean canCreateModelObjects(ISyntaxElement root)
	{
		// parent element of the paste target
		ISyntaxElement targetParent = getParentSyntaxElement();
		// the first child needs to be retrieved from the root element
		ISyntaxElement child = getFirstElementToCreate(root);

		// if there is no child to be added of the target parent -> do not allow
		// the drop
		if (child == null)
		{
			return false;
		}
		if (targetParent == null)
		{
			return false;
		}

		// we support drop onto another object which has the same parent as
		// the root or onto root itself.
		ISyntaxElement sourceParent = child.getParent();
		// Source and target parents are compared by class, not by identity.
		if (!targetParent.getClass().equals(sourceParent.getClass()))
		{
			// if the target parent is the form page syntax then also allow drop
			// onto the virtual root (which might not have the form page as its
			// parent)
			if (targetParent instanceof FormPageSyntax)
			{
				// A target on a form page is also accepted when the first element to create sits
				// directly under the pasted root.
				if (sourceParent.equals(root))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Depth first: returns the first child that canCreateObject accepts, searching a child's
	 * descendants before its next sibling. Returns null when nothing qualifies.
	 */
	private ISyntaxElement getFirstElementToCreate(ISyntaxElement parent)
	{
		ISyntaxElement result = null;
		
		for (int index = 0; index < parent.getChildCount(); index++)
		{
			ISyntaxElement child = parent.getChild(index);
			
			if (canCreateObject(child))
			{
				result = child;
				break;
			}
			else
			{
				result = getFirstElementToCreate(child);
				if (result != null)
				{
					break;
				}
			}
		}
		
		return result;
	}

}
