/*
 * Creates a new contribution model of the type named by a GEF CreateRequest and adds it to the
 * parent edit part's model. Undo removes it again. execute first calls the base execute, which
 * runs prepareExecution: the current selection is saved for undo, and a redo selection index is
 * derived from the tree before it changes. A chain of type checks then builds the model with
 * default values. The parent model supplies the matching child property, and the parent part is
 * refreshed and repainted. Undo hands removal to DeleteCommand.removeContribution.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.CreateNewFieldRequest;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.requests.CreateRequest;

/**
 * An Command used to create Parts. Exchanged with requests.
 */
@SuppressWarnings("restriction")
public class CreatePartCommand extends AbstractTonicCommand
{
	/**
	 * Only five model classes lead to creation. Any other type adds nothing, but the parent is
	 * still refreshed.
	 */
	private Class<? extends BasicModel> mObjectType;
	private AbstractPart mParent;
	/**
	 * Set only for field and group types. Undo removes this model when it is non-null, otherwise
	 * the guide model.
	 */
	private InputAreaContributionModel mCreatedInputAreaContributionModel;
	private GuideContributionModel mCreatedGuideContributionModel;
	/**
	 * Set only when the request is a CreateNewFieldRequest. A null value is stored as an empty
	 * data node.
	 */
	private String mDataNode;

	/**
	 * Creates a new part command.
	 */
	public CreatePartCommand(AbstractPart parent, CreateRequest request)
	{
		mParent = parent;
		// Unchecked cast, because the request returns its object type untyped.
		mObjectType = (Class<? extends BasicModel>) request.getNewObjectType();

		if (request instanceof CreateNewFieldRequest)
		{
			mDataNode = ((CreateNewFieldRequest) request).getDataNode();
		}
	}

	/**
	 * Execution of the PartCommand. Adds the new element to the parents feature.
	 */
	@Override
	public void execute()
	{
		// This runs prepareExecution before the model changes, so the indexes describe the tree
		// without the new element.
		super.execute();

		if (FieldModel.class.equals(mObjectType))
		{
			mCreatedInputAreaContributionModel = new FieldModel();
			mCreatedInputAreaContributionModel.set(FieldProperties.DATANODE, mDataNode == null ? "" : mDataNode);
			// The parent model picks which child list the new model belongs to.
			Property<?> property = mParent.getModel().getChildProperty(mCreatedInputAreaContributionModel);
			mParent.getModel().add(property, mCreatedInputAreaContributionModel);
		}
		else if (GroupModel.class.equals(mObjectType))
		{
			mCreatedInputAreaContributionModel = new GroupModel();
			// A new group starts with a localized default title and no translations.
			mCreatedInputAreaContributionModel.set(InputAreaContributionProperties.TITLE, new Localizable(Messages.getString("GroupModel.NewGroupTitle"), new Translation[0]));
			Property<?> property = mParent.getModel().getChildProperty(mCreatedInputAreaContributionModel);
			mParent.getModel().add(property, mCreatedInputAreaContributionModel);
		}
		else if (ContentLinkModel.class.equals(mObjectType))
		{
			mCreatedGuideContributionModel = new ContentLinkModel();
			mCreatedGuideContributionModel.set(GuideContributionProperties.TITLE, new Localizable(Messages.getString("ContentLinkModel.NewContentLinkTitle"), new Translation[0]));
			// New content links start with an empty target id and an empty data node.
			mCreatedGuideContributionModel.set(ContentLinkProperties.TARGETID, "");
			mCreatedGuideContributionModel.set(ContentLinkProperties.DATANODE, "");
			Property<?> property = mParent.getModel().getChildProperty(mCreatedGuideContributionModel);
			mParent.getModel().add(property, mCreatedGuideContributionModel);
		}
		else if (GuideFolderModel.class.equals(mObjectType))
		{
			mCreatedGuideContributionModel = new GuideFolderModel();
			mCreatedGuideContributionModel.set(GuideContributionProperties.TITLE, new Localizable(Messages.getString("GuideFolderModel.NewGuideFolderTitle"), new Translation[0]));
			Property<?> property = mParent.getModel().getChildProperty(mCreatedGuideContributionModel);
			mParent.getModel().add(property, mCreatedGuideContributionModel);
		}
		else if (ActionLinkModel.class.equals(mObjectType))
		{
			mCreatedGuideContributionModel = new ActionLinkModel();
			mCreatedGuideContributionModel.set(GuideContributionProperties.TITLE,
					new Localizable(Messages.getString("ActionLinkModel.NewActionLinkTitle"), new Translation[0]));
			// New action links start with an empty input-area group id and an empty script.
			mCreatedGuideContributionModel.set(ActionLinkProperties.INPUTAREAGROUPID, "");
			mCreatedGuideContributionModel.set(ActionLinkProperties.SCRIPT, "");
			Property<?> property = mParent.getModel().getChildProperty(mCreatedGuideContributionModel);
			mParent.getModel().add(property, mCreatedGuideContributionModel);
		}

		// Refresh so the parent's child edit parts are rebuilt from the changed model.
		mParent.refresh();
		mParent.getFigure().repaint();
	}

	/**
	 * Removes the new element from its parents feature again.
	 */
	@Override
	public void undo()
	{
		Object parentModel = mParent.getModel();
		if (mCreatedInputAreaContributionModel != null)
		{
			DeleteCommand.removeContribution(parentModel, mCreatedInputAreaContributionModel);
		}
		else
		{
			DeleteCommand.removeContribution(parentModel, mCreatedGuideContributionModel);
		}
		mParent.refresh();
		mParent.getFigure().repaint();
	}

	@Override
	protected void prepareExecution()
	{
		UIContributionEditor editor = mParent.getEditor();
		
		// The selection is saved before any change, so undo can restore it.
		editor.getSelectionManager().storeUndoSelectionIndexes();

		// save the selection manager indexes
		List<Integer> redoIndexes = generateRedoIndexes(mParent);
		editor.getSelectionManager().storeRedoIndexes(redoIndexes);
	}

	/**
	 * Computes the index the created element will have: the first selected index plus the number of all descendants of the given parent plus one.
	 * 
	 * @return a list holding the computed index
	 */
	public List<Integer> generateRedoIndexes(AbstractPart parent)
	{
		UIContributionEditor editor = mParent.getEditor();
		List<Integer> redoIndexes = new ArrayList<Integer>();
		redoIndexes.add(((Integer) editor.getSelectionManager().getIndexes().get(0)) + findRedoIndex((AbstractPart) parent, 0) + 1);
		return redoIndexes;
	}

	/**
	 * Adds one for each descendant, in pre-order, to the index passed in. For children A (with one
	 * child) and B, the result from 0 is 3.
	 */
	private int findRedoIndex(AbstractPart parent, int index)
	{
		List<AbstractPart> children = parent.getChildren();
		for (AbstractPart child : children)
		{
			index++;
			index = findRedoIndex(child, index);
		}
		return index;
	}
}
