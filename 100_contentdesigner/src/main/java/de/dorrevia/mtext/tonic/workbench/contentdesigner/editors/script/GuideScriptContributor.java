/*
 * Base for script contributors that edit one node of a part's guide tree. The guide node is never
 * changed in place. Instead, process asks the contribution for a new node carrying the edited
 * script and rebuilds the whole guide area with the new node swapped in. It then wraps the result
 * with the existing input area into a new UIContribution and runs the change as an operation on
 * the part. Afterwards the contributor holds the new node, so later edits find it in the rebuilt
 * tree.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;

public abstract class GuideScriptContributor extends UIContributionScriptContributor
{
    protected GuideContribution mGuideContribution;
    protected Element mSuperiorElement;

    public GuideScriptContributor(GuideContribution guideContribution, int index, Element superiorElement)
    {
        super(index);

        mGuideContribution = guideContribution;
        mSuperiorElement = superiorElement;
    }

    public GuideContribution getGuideContribution()
    {
        return mGuideContribution;
    }

    void setGuideContribution(GuideContribution guideContribution)
    {
        mGuideContribution = guideContribution;
    }

    @Override
    public Object getSource()
    {
        return mGuideContribution;
    }

    @Override
    public String getTitle()
    {
        return getGuideContribution().getTitle(null);
    }

    @Override
    public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController, String jsNewContent)
            throws OperationFailedException
    {
        // The contributor is read back from the contribution rather than taken as this. setScript
        // must return a GuideContribution, or the cast below fails.
        GuideScriptContributor uiContributior = (GuideScriptContributor) scriptContribution.getContributor();
        GuideContribution oldGuideContribution = uiContributior.getGuideContribution();
        GuideContribution newGuideContribution = (GuideContribution) scriptContribution.setScript(jsNewContent);
        Part part = uiContributior.getPart();
        ItemList<GuideContribution> guideArea = part.getUIContribution().getGuideArea();
        DefaultItemList<GuideContribution> newGuideArea = new DefaultItemList<GuideContribution>();

        createNewGuideContribution(guideArea, newGuideArea, oldGuideContribution, newGuideContribution);

        ArrayList<GuideContribution> guides = new ArrayList<GuideContribution>(newGuideArea.getList());

        // When both the rebuilt guide area and the input area are empty, no operation runs, yet
        // the contributor still switches to the new node below.
        if(guides.size() > 0 || part.getUIContribution().getInputArea().size() > 0)
        {
            UIContribution newUiContribution = new UIContribution(guides, new DefaultItemList(part.getUIContribution().getInputArea()).getList());
            // The current selection is passed as both the before and the after selection of the
            // change.
            List<Integer> selectedUIContributionIndexes = contentDesignerController.getIUContributionSelectionIndexes(false);
            Operation op = part.changeUIContribution(newUiContribution, selectedUIContributionIndexes, selectedUIContributionIndexes, false);
            contentDesignerController.executeOperation(op);
        }
        // This must come after the rebuild, because the rebuild searches the tree for the old node
        // by equality.
        uiContributior.setGuideContribution(newGuideContribution);
    }

    private void createNewGuideContribution(ItemList<GuideContribution> source, DefaultItemList<GuideContribution> target, GuideContribution oldGuideContribution, GuideContribution newGuideContribution)
    {
        // A node equal to the old node is replaced and not searched further, a node with children
        // is rebuilt through create with its rebuilt children, and a leaf is kept as is. For [A,
        // B[C, D]] with old C and new C2, the result is [A, B2[C2, D]], where B2 is B.create([C2,
        // D]). Every node equal to the old one is replaced, not only the first.
        for(GuideContribution guideContribution : source)
        {
            if(guideContribution.equals(oldGuideContribution))
            {
                target.add(newGuideContribution);
            }
            else if(guideContribution.getItems() != null && guideContribution.getItems().size() > 0)
            {
                DefaultItemList<GuideContribution> list = new DefaultItemList<GuideContribution>();

                createNewGuideContribution(guideContribution.getItems(), list, oldGuideContribution, newGuideContribution);

                GuideContribution newOne = guideContribution.create(list.getList());
                target.add(newOne);
            }
            else
            {
                target.add(guideContribution);
            }
        }
    }

    public Element getSuperiorElement()
    {
        return mSuperiorElement;
    }
}
