/*
 * Presents one input-area entry of a part's UI contribution as an editable script and writes an
 * edited script back by rebuilding the whole input-area tree. process gets the replacement entry
 * from the contribution. A recursive copy puts that entry in place of the old one, at any depth
 * inside groups. It then builds a new UIContribution that keeps the part's guide area and uses the
 * rebuilt input areas. The change is applied as an operation run through the controller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;

public abstract class InputAreaScriptContributor extends UIContributionScriptContributor {

	protected InputAreaContribution mInputAreaContribution;
	
	public InputAreaScriptContributor(InputAreaContribution inputAreaContribution, int index) {
		super(index);
		mInputAreaContribution = inputAreaContribution;
	}
	
	public InputAreaContribution getInputAreaContribution() {
		return mInputAreaContribution;
	}

	public Object getSource() {
		return mInputAreaContribution;
	}
	
	public String getTitle() {
		return getInputAreaContribution().getTitle(null);
	}
	
	@Override
	public void process(ScriptContribution scriptContribution, ContentDesignerController contentDesignerController, String jsNewContent) throws OperationFailedException {
		// The contributor comes from the contribution and is cast, so the replaced entry is the
		// one that contribution was built from.
		InputAreaScriptContributor uiContributior = (InputAreaScriptContributor) scriptContribution.getContributor();
		InputAreaContribution oldInputAreaContribution = uiContributior.getInputAreaContribution();
		// setScript yields the replacement entry carrying the edited script, cast to
		// InputAreaContribution.
		InputAreaContribution newInputAreaContribution = (InputAreaContribution) scriptContribution.setScript(jsNewContent);
		Part part = (Part) uiContributior.getPart();
		ItemList<InputAreaContribution> inputArea =  part.getUIContribution().getInputArea();
		DefaultItemList<InputAreaContribution> newInputArea = new DefaultItemList<>();
		createNewInputAreaContribution(inputArea, newInputArea, oldInputAreaContribution, newInputAreaContribution);
		ArrayList<InputAreaContribution> inputAreas = new ArrayList<>(newInputArea.getList());
		if (inputAreas.size() > 0 || part.getUIContribution().getInputArea().size() > 0) { //in Falle, dass es keine Input-Areas gibt und auch vorher keine gab, wollen wir die leere Liste ignorieren
			UIContribution newUiContribution = new UIContribution(new DefaultItemList<>(part.getUIContribution().getGuideArea()).getList(), inputAreas);
			// The same selection index list is passed as both the before and the after selection,
			// so the selection stays unchanged across the operation.
			List<Integer> selectedUIContributionIndexes = contentDesignerController.getIUContributionSelectionIndexes(true);
			Operation op = part.changeUIContribution(newUiContribution, selectedUIContributionIndexes, selectedUIContributionIndexes, true);
			contentDesignerController.executeOperation(op);
		}
	}
	
	/**
	 * Copies source into target in order and puts newGuideContribution in place of each entry
	 * equal to oldGuideContribution. The equality check runs before the group check, so a group
	 * that itself matches is replaced whole. Groups with items are rebuilt through group.create
	 * from a recursively copied list. Empty groups, groups with null items and all other entries
	 * are added unchanged. Example: [A, Group[B, Old]] becomes [A, Group'[B, New]].
	 */
	private void createNewInputAreaContribution(ItemList<InputAreaContribution> source, DefaultItemList<InputAreaContribution> target, InputAreaContribution oldGuideContribution, InputAreaContribution newGuideContribution) {		
	    for (InputAreaContribution inputAreaContribution : source) {
	    	if (inputAreaContribution.equals(oldGuideContribution)) {
	    		target.add(newGuideContribution);
	    	} 
	    	else if (inputAreaContribution instanceof Group)  {
	    		Group group = (Group)inputAreaContribution;
	    		if (group.getItems() != null && group.getItems().size() > 0) {
	    			DefaultItemList<InputAreaContribution> list = new DefaultItemList<InputAreaContribution>();
	    			createNewInputAreaContribution(group.getItems(), list, oldGuideContribution, newGuideContribution);
	    			InputAreaContribution newOne = group.create(list.getList());
	    			target.add(newOne);
	    		} else {
	    			target.add(inputAreaContribution);
	    		}
	    	} else {
	    		target.add(inputAreaContribution);
	    	}
	    }
	}
}
