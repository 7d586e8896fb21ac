/*
 * Turns each modification right of a part into its own apply-if script contribution, allowed
 * rights first and then denied ones. Each contribution is keyed by the part, a list prefix and the
 * right's role. All three single-property hooks return null; scripts are listed only by
 * getContributions and written back by applyChanges. Saving an edit takes the right stored on the
 * contribution and changes its apply-if at the tree position of this contributor's part.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Script contributor for the apply-if scripts of part modification rights.
 */
public class ModificationRightsScriptContributor extends PartScriptContributor<Part> {
	public enum ModificationRightContributionType {
		ALLOWED, DENIED
	}

	public static class Factory extends PartScriptContributor.Factory<Part> {
		@Override
		public List<? extends ScriptContributor> createContributor(Part element, int index, Element superiorElement) {
			return Collections.singletonList(new ModificationRightsScriptContributor(element));
		}

		@Override
		public boolean matchesElement(Object element) {
			// Accepts only elements that both pass the base factory check and are Parts.
			if (super.matchesElement(element) && element instanceof Part) {
				return true;
			}
			return false;
		}
	}
	
	public ModificationRightsScriptContributor(Part part) {
		super(part);
	}

	@Override
	protected String getPropertyScript() {
		return null;
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException {
		return null;
	}

	@Override
	protected ScriptContribution.IScriptContributionId getPropertyId() {
		return null;
	}

	@Override
	public String getPropertyDescription() {
		return "ContentDesignerScriptEditor.ModificationRight"; //$NON-NLS-1$
	}
	
	/**
	 * Builds the ID from the part, the given string and the APPLY_IF postfix.
	 */
	protected ScriptContribution.IScriptContributionId getPropertyId(String modifiractionRightId) {
		return new ScriptContribution.ElementScriptContributionId(mElement, modifiractionRightId, ScriptIdPostfix.APPLY_IF);
	}	
	
	@Override
	public List<ScriptContribution> getContributions() {
		List<ScriptContribution> result = new ArrayList<ScriptContribution>();
		ModificationRights modificationRights = mElement.getModificationRights();
		if (modificationRights != null) {
			Iterable<ModificationRight> allowed = modificationRights.getAllowed();			
			if (Utils.isNotEmpty(allowed)) {
				for (ModificationRight modificationRight : allowed) {
					// For role "editor" the key becomes "MODIFICATION_RIGHTS_ALLOWED/editor". The
					// list prefix keeps an allowed and a denied right for the same role distinct.
					result.add(new ModificationRightApplyIfContributor(this, getPropertyId("MODIFICATION_RIGHTS_ALLOWED/" + modificationRight.getRole()), modificationRight, ModificationRightContributionType.ALLOWED)); //$NON-NLS-1$
				}
			}
			Iterable<ModificationRight> denied = modificationRights.getDenied();			
			if (Utils.isNotEmpty(denied)) {
				for (ModificationRight modificationRight : denied) {
					result.add(new ModificationRightApplyIfContributor(this, getPropertyId("MODIFICATION_RIGHTS_DENIED/" + modificationRight.getRole()), modificationRight, ModificationRightContributionType.DENIED)); //$NON-NLS-1$
				}
				return result;
			}
		}
		return result;
	}
	
	@Override
	public Object applyChanges(ScriptContribution contribution) throws OperationFailedException {
		// The cast requires a contribution created by getContributions.
		ModificationRightApplyIfContributor modificationRightApplyIfContributor = (ModificationRightApplyIfContributor)contribution;
		ModificationRight modificationRight = modificationRightApplyIfContributor.getModificationRight();
		// The change is addressed by the position of this contributor's part, not by anything
		// stored on the contribution.
		TreePosition treePosition = new TreePosition(mElement);
		return modificationRight.changeApplyIf(treePosition, modificationRightApplyIfContributor.getScript());
	}
}
