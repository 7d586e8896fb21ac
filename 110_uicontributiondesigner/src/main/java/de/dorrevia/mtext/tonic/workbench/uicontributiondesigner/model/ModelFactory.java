/*
 * Converts UI contributions in both directions between their DOM form, held by parts, and the
 * designer's editable model tree. createModel builds a RootModel with one UIContributionModel per
 * part that has a contribution. updateModel fills that model's input area and guide lists by
 * recursing through the DOM with type-dispatching createModel overloads. createDOM walks a
 * UIContributionModel back through createContributions and createGuideContribution. Every model
 * node is attached to the same root, and any element or model type outside the handled set raises
 * IllegalStateException.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.ExecutionStrategy;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionDesignerContext;

import java.util.ArrayList;
import java.util.List;

public class ModelFactory
{
    public RootModel createModel(Part[] parts, UIContributionDesignerContext context)
    {
        RootModel result = new RootModel(context);

        // Parts without a UI contribution are skipped. Three parts where only the middle one has
        // none yield a root with two UIContributionModel children.
        for (Part part : parts)
        {
            UIContribution contribution = part.getUIContribution();
            if (contribution != null)
            {
                result.add(RootProperties.UICONTRIBUTIONROOTS, createModel(result, part, contribution));
            }
        }

        return result;
    }

    private UIContributionModel createModel(RootModel root, Part part, UIContribution dom)
    {
        UIContributionModel result = new UIContributionModel(part);
        result.setRoot(root);
        updateModel(root, dom, result);
        return result;
    }

    /**
     * Rebuilds both child lists of an existing UIContributionModel from dom, replacing the
     * previous lists instead of merging into them. A null dom leaves both lists empty, which is
     * the state recreateModel produces for a part whose contribution is gone.
     */
    public void updateModel(RootModel root, UIContribution dom, UIContributionModel result)
    {
        ArrayList<InputAreaContributionModel> models = new ArrayList<>();
        if (dom != null)
        {
            for (InputAreaContribution input : dom.getInputArea())
            {
                InputAreaContributionModel model = createModel(root, input);
                models.add(model);
            }
        }
        // The list is set even when empty, so the model keeps no children from an earlier DOM
        // state.
        result.set(UIContributionProperties.INPUTAREACONTRIBUTIONS, models);

        List<GuideContributionModel> guideModels = new ArrayList<>();
        if (dom != null)
        {
            for (GuideContribution input : dom.getGuideArea())
            {
                GuideContributionModel model = createModel(root, input);
                guideModels.add(model);
            }
        }
        result.set(UIContributionProperties.GUIDECONTRIBUTIONS, guideModels);
    }

    /**
     * Dispatches on the concrete guide type and sets the root afterwards, which also covers folder
     * models whose own builder does not set it. Any other GuideContribution subtype throws
     * IllegalStateException naming its class.
     */
    private GuideContributionModel createModel(RootModel root, GuideContribution dom)
    {
        GuideContributionModel result;
        if (dom instanceof GuideFolder)
            result = createModel((GuideFolder) dom, root);
        else if (dom instanceof ContentLink)
            result = createModel((ContentLink) dom, root);
        else if (dom instanceof ActionLink)
            result = createModel((ActionLink) dom, root);
        else
            throw new IllegalStateException("Unsupported element type in the designer: " + dom.getClass());

        result.setRoot(root);
        return result;
    }

    /**
     * Copies the folder's own properties, then recurses into its items, so nested folders and
     * links become a model subtree in the same order.
     */
    private GuideFolderModel createModel(GuideFolder dom, RootModel root)
    {
        GuideFolderModel result = new GuideFolderModel();

        GuideFolderProperties.copyProperties(dom, result);

        ArrayList<GuideContributionModel> models = new ArrayList<>();
        for (GuideContribution guide : dom.getItems())
        {
            GuideContributionModel childModel = createModel(root, guide);
            models.add(childModel);
        }
        result.set(GuideContributionProperties.GUIDECONTRIBUTIONS, models);

        return result;
    }

    /**
     * Links can have child items too. These are converted through the dispatching overload, which
     * also gives each child the root.
     */
    private ContentLinkModel createModel(ContentLink dom, RootModel root)
    {
        ContentLinkModel result = new ContentLinkModel();
        result.setRoot(root);
        ContentLinkProperties.copyProperties(dom, result);

        ArrayList<GuideContributionModel> models = new ArrayList<>();
        for (GuideContribution guide : dom.getItems())
        {
            GuideContributionModel childModel = createModel(root, guide);
            models.add(childModel);
        }
        result.set(GuideContributionProperties.GUIDECONTRIBUTIONS, models);

        return result;
    }

    /**
     * Follows the same pattern as the content link: set the root, copy the link specific
     * properties, then convert the child items in order.
     */
    private ActionLinkModel createModel(ActionLink dom, RootModel root)
    {
        ActionLinkModel result = new ActionLinkModel();
        result.setRoot(root);
        ActionLinkProperties.copyProperties(dom, result);

        ArrayList<GuideContributionModel> models = new ArrayList<>();
        for (GuideContribution guide : dom.getItems())
        {
            GuideContributionModel childModel = createModel(root, guide);
            models.add(childModel);
        }
        result.set(GuideContributionProperties.GUIDECONTRIBUTIONS, models);

        return result;
    }

    /**
     * The field or group builder copies its specific properties first. The common title, hint,
     * parent id and visibility condition are copied onto the result afterwards, so those four
     * values come from the common copy.
     */
    private InputAreaContributionModel createModel(RootModel root, InputAreaContribution dom)
    {
        InputAreaContributionModel result;
        if (dom instanceof Group)
            result = createModel(root, (Group) dom);
        else if (dom instanceof Field)
            result = createModel(root, (Field) dom);
        else
            throw new IllegalStateException("Unsupported element type in the designer: " + dom.getClass());

        InputAreaContributionProperties.copyProperties(dom, result);

        return result;
    }

    /**
     * Fields are leaves, so no child list is built.
     */
    private FieldModel createModel(RootModel root, Field dom)
    {
        FieldModel result = new FieldModel();
        result.setRoot(root);
        FieldProperties.copyProperties(dom, result);

        return result;
    }

    /**
     * Groups nest other input areas. Their children are converted with the dispatching overload
     * and stored under GroupProperties.INPUTAREACONTRIBUTIONS in DOM order.
     */
    private GroupModel createModel(RootModel root, Group dom)
    {
        GroupModel result = new GroupModel();
        result.setRoot(root);
        GroupProperties.copyProperties(dom, result);

        ArrayList<InputAreaContributionModel> models = new ArrayList<>();
        for (InputAreaContribution input : dom.getItems())
        {
            InputAreaContributionModel model = createModel(root, input);
            models.add(model);
        }
        result.set(GroupProperties.INPUTAREACONTRIBUTIONS, models);

        return result;
    }

    /**
     * Inverse of the input area dispatch: maps a FieldModel or GroupModel back to a DOM element
     * and throws IllegalStateException for any other model class.
     */
    private InputAreaContribution createInputArea(InputAreaContributionModel model)
    {
        InputAreaContribution result;
        if (model instanceof FieldModel)
            result = createField((FieldModel) model);
        else if (model instanceof GroupModel)
            result = createGroup((GroupModel) model);
        else
            throw new IllegalStateException("Unexpected model type: " + model.getClass());

        return result;
    }

    /**
     * Builds the DOM field from the field specific data node and spell checking values plus the
     * four common properties, in the argument order of the Field constructor.
     */
    private Field createField(FieldModel model)
    {
        return new Field(
                model.get(FieldProperties.DATANODE),
                model.get(FieldProperties.SPELLCHECKING),
                model.get(InputAreaContributionProperties.TITLE),
                model.get(InputAreaContributionProperties.HINT),
                model.get(InputAreaContributionProperties.VISIBLEIF),
                model.get(InputAreaContributionProperties.PARENTID));
    }

    /**
     * The model stores the visibility condition as a string, and it is parsed with
     * Script.fromString for the group constructor. Child models are converted recursively into the
     * group's item list.
     */
    private Group createGroup(GroupModel model)
    {
        return new Group(
                model.get(GroupProperties.ID),
                model.get(InputAreaContributionProperties.TITLE),
                model.get(InputAreaContributionProperties.HINT),
                de.dorrevia.mtext.tonic.data.Script.fromString(model.get(InputAreaContributionProperties.VISIBLEIF)),
                model.get(InputAreaContributionProperties.PARENTID),
                createContributions(model.get(GroupProperties.INPUTAREACONTRIBUTIONS)));
    }

    /**
     * Converts the models one by one in list order, and an empty list yields an empty result. The
     * list must not be null, because iterating it would throw NullPointerException.
     */
    private List<InputAreaContribution> createContributions(List<InputAreaContributionModel> contributionModels)
    {
        ArrayList<InputAreaContribution> contributions = new ArrayList<>();
        for (InputAreaContributionModel contributionModel : contributionModels)
        {
            InputAreaContribution contribution = createInputArea(contributionModel);
            contributions.add(contribution);
        }

        return contributions;
    }

    /**
     * Input areas are converted before guides, yet the UIContribution constructor takes the guide
     * list first. UIContributionModel initialises both lists to empty lists, so a fresh model
     * converts to an empty contribution.
     */
    public UIContribution createDOM(UIContributionModel model)
    {
        List<GuideContribution> guides = new ArrayList<>();

        List<InputAreaContributionModel> contributionModels = model.get(UIContributionProperties.INPUTAREACONTRIBUTIONS);
        List<InputAreaContribution> contributions = createContributions(contributionModels);

        List<GuideContributionModel> guideModels = model.get(UIContributionProperties.GUIDECONTRIBUTIONS);
        for (GuideContributionModel guideModel : guideModels){
            GuideContribution guide = createGuideContribution(guideModel);
            guides.add(guide);
        }

        return new UIContribution(guides, contributions);
    }

    /**
     * Converts the children depth first before building the parent, so a folder holding a link
     * that holds another link is rebuilt bottom up. The instanceof checks then choose the
     * constructor, and each constructor reads its own set of properties.
     */
    private GuideContribution createGuideContribution(GuideContributionModel guideModel){
        List<GuideContribution> children = new ArrayList<>();
        List<GuideContributionModel> childModels = guideModel.get(GuideContributionProperties.GUIDECONTRIBUTIONS);
        for (GuideContributionModel childModel : childModels)
            children.add(createGuideContribution(childModel));

        if (guideModel instanceof ContentLinkModel) {
            return new ContentLink(
                    guideModel.get(GuideContributionProperties.ID),
                    guideModel.get(ContentLinkProperties.TARGETID),
                    guideModel.get(ContentLinkProperties.INPUTAREAGROUPID),
                    guideModel.get(ContentLinkProperties.DATANODE),
                    guideModel.get(GuideContributionProperties.TITLE),
                    guideModel.get(GuideContributionProperties.PARENTID),
                    children,
                    guideModel.get(GuideContributionProperties.HINT),
                    guideModel.get(GuideContributionProperties.VISIBLEIF),
                    guideModel.get(ActionLinkProperties.RUNONOPEN),
                    guideModel.get(AbstractLinkProperties.MANDATORY),
                    guideModel.get(ContentLinkProperties.SHOWREFERENCEDONLY));
        }
        else if (guideModel instanceof GuideFolderModel){
            return new GuideFolder(
                    guideModel.get(GuideContributionProperties.ID),
                    guideModel.get(GuideContributionProperties.TITLE),
                    guideModel.get(GuideContributionProperties.PARENTID),
                    children,
                    guideModel.get(GuideContributionProperties.HINT),
                    guideModel.get(GuideContributionProperties.VISIBLEIF));
        }
        else if (guideModel instanceof ActionLinkModel){
            return new ActionLink(
                    guideModel.get(GuideContributionProperties.ID),
                    guideModel.get(GuideContributionProperties.TITLE),
                    guideModel.get(GuideContributionProperties.PARENTID),
                    children,
                    guideModel.get(GuideContributionProperties.HINT),
                    guideModel.get(ActionLinkProperties.INPUTAREAGROUPID),
                    guideModel.get(ActionLinkProperties.SCRIPT),
                    guideModel.get(GuideContributionProperties.VISIBLEIF),
                    guideModel.get(ActionLinkProperties.RUNONCLOSE),
                    guideModel.get(ActionLinkProperties.RUNONOPEN),
                    guideModel.get(ActionLinkProperties.SHOWINTOOLBARAS),
                    guideModel.get(AbstractLinkProperties.MANDATORY));
        }

        // Reached only when the model is none of ContentLinkModel, GuideFolderModel or
        // ActionLinkModel.
        throw new IllegalStateException("Unknown model type: " + guideModel.getClass());
    }
}
