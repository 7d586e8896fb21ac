/*
 * Holds the apply-if script of one modification right, together with whether the right came from
 * the allowed or the denied list, so the editor can show it and write it back. The starting script
 * is the right's current apply-if value. The parameter name shown is a localized type label
 * followed by the right's role.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

public class ModificationRightApplyIfContributor extends ScriptContribution {
	private ModificationRight mModificationRight;
	private ModificationRightsScriptContributor.ModificationRightContributionType mContributionType;
	
	/**
	 * Built by ModificationRightsScriptContributor.getContributions, once for each allowed or
	 * denied right.
	 */
	ModificationRightApplyIfContributor(ScriptContributor contributor, ScriptContribution.IScriptContributionId iD, ModificationRight modificationRight, ModificationRightsScriptContributor.ModificationRightContributionType contributionType) {
		super(contributor, iD, modificationRight.getApplyIf());
		mModificationRight = modificationRight;
		mContributionType = contributionType;
	}

	@Override
	public String getParameterName() {
		return getTypeString() + ": " + mModificationRight.getRole(); //$NON-NLS-1$
	}

	private String getTypeString() {
		switch (mContributionType) {
			case ALLOWED : {
				return Messages.getString("ModificationRightsDialog.ModificationRights.Allowed"); //$NON-NLS-1$
			}
			case DENIED : {
				return Messages.getString("ModificationRightsDialog.ModificationRights.Denied"); //$NON-NLS-1$
			}
		}
		return Messages.getString("ModificationRightsDialog.ModificationRights.NotDefined"); //$NON-NLS-1$
	}

	/**
	 * @return die Art (erlaubt oder verweigert) des Zugriffsrechts, zu dem das Script gehört
	 */
	public ModificationRightsScriptContributor.ModificationRightContributionType getContributionType() {
		return mContributionType;
	}

	public ModificationRight getModificationRight() {
		return mModificationRight;
	}
}
