/*
 * Extends the page-position configuration with a list of modifications, and merges that list from
 * a parent during inherit after the inherited position settings have been filled in.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentModifierExtensionConfiguration extends DocumentAndGroupPagePositionConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Modification> modifications = new ArrayList<Modification>();
	
	@Override
	public void inherit(DocumentAndGroupPagePositionConfiguration _parent) {
		// The argument must be null or a DocumentModifierExtensionConfiguration; any other subtype
		// fails this cast.
		DocumentModifierExtensionConfiguration parent = (DocumentModifierExtensionConfiguration) _parent;  
		
		super.inherit(parent);
		
		if (parent == null) return;
		
		// A null or empty own list takes the parent's list object as it is, shared rather than
		// copied, and the merge below is skipped.
		if (modifications == null || modifications.size() == 0) {
			modifications = parent.modifications;
			return;
		}
		
		if (modifications == null || modifications.size() == 0) return;
		if (parent.modifications == null || parent.modifications.size() == 0) return;

		List<Modification> _modifications = new ArrayList<Modification>();
		boolean found;
		// Merge by trimmed name: an own entry whose name matches a parent entry is replaced by the
		// first such parent entry, while unnamed, blank-named and unmatched entries stay, and
		// parent entries with no match are not added. Example: own [A, B, unnamed] with parent
		// [B', C] gives [A, B', unnamed].
		for (Modification modification: modifications) {
			String name = modification.getName();
			if (name != null) name = name.trim();
			if (name != null && name.length() < 1) name = null;
			if (name == null) {
				_modifications.add(modification);
				continue;
			}
			found = false;
			for (Modification _modification: parent.modifications) {
				String _name = _modification.getName();
				if (_name != null) _name = _name.trim();
				if (_name != null && _name.length() < 1) _name = null;
				
				if (!name.equals(_name)) continue;
				
				found = true;
				_modifications.add(_modification);
				break;
			}
			if (!found) _modifications.add(modification);
		}
		modifications = _modifications;			
	}
	
	public List<Modification> getModifications() {
		return modifications;
	}

	public void setModifications(List<Modification> modifications) {
		this.modifications = modifications;
	}
}
