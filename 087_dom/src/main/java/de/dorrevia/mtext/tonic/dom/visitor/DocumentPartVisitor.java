package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor} implementation analyzing
 * the relation between document parts and the management of insert positions.
 */
public class DocumentPartVisitor extends DOMVisitorAdapter
{
	public DocumentPartVisitor()
	{
		super(false, null);
	}

	/**
	 * Will be called for each document part.
	 * @param element the document part.
	 * @param userData optional user defined data.
	 * @return result object.
	 */
	public DOMVisitorResult visitDocumentPartStart(DocumentPart element, Map userData) throws DOMVisitorException
	{
		// A part with no visible instance is skipped along with its whole subtree, so document
		// parts nested inside it are never collected either.
		if (!isVisible(element))
		{
			return DOMVisitorResult.SKIP_CHILDREN;
		}

		// Added before the children are visited, so the list stays in tree pre-order;
		// getDocumentChildInsertPosition depends on that order.
		mParts.add(element);
		return super.visitDocumentPartStart(element, userData);
	}

	/**
	 * Checks, if at least one document part instance is visible.
	 * @param part document part to check.
	 * @return <code>true</code>, if at least one document part instance is visible.
	 */
	private boolean isVisible(Part part)
	{
		PartInstanceIndex instanceIndex = part.getPartInstanceIndex();
		List<AbstractPartInstance> instances =
			instanceIndex.getPartInstanceList(part);
		// An empty instance list counts as not visible.
		return instances.stream().anyMatch(AbstractPartInstance::isVisible);
	}

	public DOMVisitorResult visitSectionStart(Section element,
		Map userData) throws DOMVisitorException
	{
		// Section contents are never descended into, so only document parts reachable without
		// passing through a Section are collected.
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	/**
	 * Gets a list with all document parts located inside an element.
	 * @param root element to check.
	 * @return list with document parts.
	 */
	public List<DocumentPart> getDocumentParts(Element root)
	{
		// A fresh list on every call: a list returned earlier is not changed by a later call, but
		// the visitor holds this state, so calls must not overlap.
		mParts = new ArrayList<DocumentPart>();
		try
		{
			// If the traversal throws, the exception is swallowed and the parts collected up to
			// that point are returned.
			root.accept(this, null);
		}
		catch (DOMVisitorException e)
		{
			// ignored, the parts collected so far are returned
		}
		return mParts;
	}

	/**
	 * Checks, if the DOM tree extracted below an element has at least one
	 * document part that can be edited with the roles provided in the
	 * session context.
	 * @param root root of DOM tree to check.
	 * @return <code>true</code>, if DOM tree has at least one editable document
	 *  part.
	 */
	public boolean hasEditableDocumentPart(Element root)
	{
		String[] roles = UserRolesContext.getUserRolesFromContext();

		// Stops at the first editable part; a tree with no collected parts yields false.
		for (DocumentPart part : getDocumentParts(root))
		{
			if (part.isAllowed(roles, PartOperation.EDIT))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the tree position where to create a new document part. The method
	 * will use the role definitions of the current session context.
	 * @param current current element to use as insert position context.
	 * @return tree position to use or <code>null</code>, if no tree position
	 * should be created. 
	 */
	public TreePosition getDocumentChildInsertPosition(Element current)
	{
		String[] roles = UserRolesContext.getUserRolesFromContext();

		// First try the position after the section of the current element
		TreePosition result = getParentTreeInsertPosition(current, true, roles);
		if (result != null)
		{
			return result;
		}

		// Fallback: pick a document part the roles may edit, based on the tree order of all parts.
		List<DocumentPart> parts = getDocumentParts(current.getRoot());

		DocumentPart target = null;
		// Search the part before
		TreePosition currentPos = new TreePosition(current);
		for (DocumentPart part : parts)
		{
			if (!part.isAllowed(roles, PartOperation.EDIT))
			{
				continue;
			}

			// The current position is at or after this part, so this part becomes the latest
			// candidate to append to.
			if (currentPos.compareTo(new TreePosition(part)) >= 0)
			{
				target = part;
				continue;
			}

			// The first editable part lies after the current position and there is no earlier
			// candidate, so the new part goes in as its first child, at index 0.
			if (target == null)
			{
				result = new TreePosition(new TreePosition(part), 0);
			}
			break;
		}

		if (target != null)
		{
			// Appends as the last child of the last editable part at or before the current
			// element; if no editable part was found, the result stays null.
			result = new TreePosition(
				new TreePosition(target), target.getChildCount());
		}
		return result;
	}

	/**
	 * Gets the parent position to use for inserting a new document part or
	 * for appending a new child element to a document part model instance.
	 * @param current current element to use as reference.
	 * @param after <code>true</code>, append after the reference position, 
	 * <code>false</code> - append before.
	 * @param userRoles user roles, used for filter editable entries.
	 * @return position to use.
	 */
	public static TreePosition getParentTreeInsertPosition(
		Element current, boolean after, String[] userRoles)
	{
		// Anchors on the element itself when it is a section, otherwise on its nearest Section
		// ancestor.
		AbstractSection anchorSection =
			(current instanceof AbstractSection) ?
			(AbstractSection)current :
			(AbstractSection)ElementFinder.getParentElement(current, Section.class);
		if (anchorSection == null)
		{
			return null;
		}

		AbstractElement previousPartElement = skipModels(anchorSection, after, userRoles);

		// The identity check means skipModels found no editable model instance bounding this
		// section.
		if (previousPartElement == anchorSection)
		{
			// We have no part ref before or after.
			// The parent will be our root or a document part
			AbstractElement parent =
				ElementFinder.getEditableDocumentPart(anchorSection, userRoles);
			if (parent == null)
			{
				RootPart rootPart = anchorSection.getRoot().getRootPart();
				if (!rootPart.isAllowed(userRoles, PartOperation.EDIT))
				{
					return null;
				}
				parent =
					(Document)ElementFinder.getParentElement(anchorSection, Document.class);
			}

			// The parent's position length is its depth, so the anchor's path entry at that depth
			// is the index of the child of the parent that contains the anchor; for example,
			// parent [0,2] and anchor [0,2,3,1] give child 3.
			TreePosition anchorSectionPos = new TreePosition(anchorSection);
			TreePosition parentPos = new TreePosition(parent);
			previousPartElement = (AbstractElement)parent.getChildren().get(
				anchorSectionPos.getPosition(parentPos.length()));
		}

		TreePosition result = new TreePosition(previousPartElement);
		// For "after", the position is the parent's path plus the element's own index + 1, i.e.
		// the slot right behind it; for "before", it is the element's own position.
		if (after)
		{
			result = new TreePosition(
				new TreePosition(previousPartElement.getParent()),
				result.getLastChildIndex() + 1);
		}
		return result;
	}

	/**
	 * Checks, if the section is part of one or more models. Returns the first
	 * editable model instance of the list whose only, last (after) or first
	 * (before) section is the given section, otherwise the section itself.
	 */
	private static AbstractElement skipModels(
		AbstractSection section, boolean after, String[] userRoles)
	{
		AbstractElement previousPartElement = section;
		List modelInstances = ElementFinder.getParts(
			new TreePosition(section), previousPartElement, false, true);
		if (!Utils.isEmpty(modelInstances))
		{
			// Walks backwards and lets each match overwrite the one before, so the match with the
			// lowest list index wins.
			for (int cnt = modelInstances.size() - 1; cnt >= 0; cnt--)
			{
				PartRef modelInstance = (PartRef)modelInstances.get(cnt);
				// Models whose parent part cannot be edited with these roles are ignored.
				if (!ElementFinder.getParentPart(modelInstance).isAllowed(userRoles, PartOperation.EDIT))
				{
					continue;
				}

				List<AbstractSection> containers = ElementFinder.findSections(
					modelInstance, true);
				// A model qualifies if this is its only section, or its last section when
				// inserting after, or its first section when inserting before.
				if (containers.size() == 1
					|| (after && (section == containers.get(containers.size() - 1)))
					|| ((!after) && (section == containers.get(0))))
				{
					previousPartElement = modelInstance;
				}
			}
		}
		return previousPartElement;
	}

	private List<DocumentPart> mParts;
}
