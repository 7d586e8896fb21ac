/*
 * A string leaf for secrets that requires a non-blank own value and, unless showSecrets is set,
 * masks every text it reports. The displayed, default, raw and toString values all pass through
 * hideSecret. hideSecret returns the real text, a fixed mask, or an empty string when the
 * underlying text is null or blank.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.VCSConfigValueValidator;

import java.util.function.Supplier;

public class VCSConfigSecureStringTreeLeaf extends VCSConfigStringTreeLeaf {

	private static final String HIDDEN_SECRET = "***************"; //$NON-NLS-1$

	/**
	 * Passed to every constructor, so isExportable rejects a blank own value; the value checked
	 * must be non-null.
	 */
	private static final VCSConfigValueValidator NOT_EMPTY_VALIDATOR = new VCSConfigValueValidator() {

		@Override
		public boolean isValid(String value) {
			return !value.isBlank();
		}
	};

	private final boolean mShowSecrets;

	public VCSConfigSecureStringTreeLeaf(IVCSIsVisible parent, String wrappedString, String id, boolean editable, boolean showSecrets,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		super(parent, wrappedString, id, editable, NOT_EMPTY_VALIDATOR, resolver, defaults);
		mShowSecrets = showSecrets;
	}

	public VCSConfigSecureStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable, boolean showSecrets,
			VCSConfigVariableResolver resolver) {
		super(parent, id, editable, NOT_EMPTY_VALIDATOR, resolver);
		mShowSecrets = showSecrets;
	}

	public VCSConfigSecureStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable, boolean showSecrets,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		// Starts with an empty own value, so the defaults supply what is shown until one is set.
		super(parent, "", id, editable, NOT_EMPTY_VALIDATOR, resolver, defaults); //$NON-NLS-1$
		mShowSecrets = showSecrets;
	}

	@Override
	public String getDisplayedValue() {
		// super.getDisplayedValue calls the overridden getString and so sees the mask, but
		// blankness is kept, so the choice to fall back to defaults is unchanged.
		return hideSecret(() -> super.getDisplayedValue());
	}

	@Override
	public String getDefaultDisplayedValue() {
		return hideSecret(() -> super.getDefaultDisplayedValue());
	}

	@Override
	public String getString() {
		return hideSecret(() -> super.getString());
	}

	@Override
	public String toString() {
		return hideSecret(() -> super.toString());
	}

	// Utility function to reduce code duplication (hiding secrets otherwise)
	private String hideSecret(Supplier<String> func) {
		if (mShowSecrets) {
			return func.get();
		} else {
			// return a fixed mask for any non-blank value, empty otherwise
			return (func.get() == null || func.get().isBlank()) ? "" : HIDDEN_SECRET; //$NON-NLS-1$
		}
	}
}
