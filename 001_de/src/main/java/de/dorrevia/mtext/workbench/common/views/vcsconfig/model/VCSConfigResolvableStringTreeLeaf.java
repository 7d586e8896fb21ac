/*
 * A string leaf whose exportability comes from the resolver: it is exportable when evaluating
 * mValue yields a blank string.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;

public class VCSConfigResolvableStringTreeLeaf extends VCSConfigStringTreeLeaf {

	public VCSConfigResolvableStringTreeLeaf(IVCSIsVisible parent, String wrappedString, String id, boolean editable,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		super(parent, wrappedString, id, editable, resolver, defaults);
	}

	public VCSConfigResolvableStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable,
			VCSConfigVariableResolver resolver) {
		super(parent, id, editable, resolver);
	}

	@Override
	public boolean isExportable() {
		// The new StringBuilder is handed to the resolver and is not read afterwards.
		return mResolver.evaluateString(mValue, new StringBuilder()).isBlank();
	}


}
