/*
 * Models a tree leaf holding a string, an optional validator, a resolver and an ordered list of
 * fallback leaves. When its own text is blank, the displayed value comes from the first visible
 * default with non-blank text, and isValue and isExportable use the same fallback to judge
 * completeness. Every constructor funnels into the first one, which sets the value, parent,
 * validator and resolver. Those constructors that take defaults then replace the empty defaults
 * list with an immutable one.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.VCSConfigValueValidator;

import java.util.ArrayList;
import java.util.List;

public class VCSConfigStringTreeLeaf extends VCSConfigTreeLeaf {

	protected List<VCSConfigStringTreeLeaf> mDefaults;
	/**
	 * A null constructor argument keeps this empty default; setString stores its argument as
	 * given, and isEmpty needs it non-null.
	 */
	protected String mValue = ""; //$NON-NLS-1$
	protected final VCSConfigValueValidator mValidator;
	protected final VCSConfigVariableResolver mResolver;

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String value, String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver) {
		super(parent, id, editable);

		if (value != null) {
			mValue = value;
		}
		mParent = parent;
		mDefaults = new ArrayList<>();
		mValidator = validator;
		mResolver = resolver;
	}

	public VCSConfigStringTreeLeaf(String value, String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver) {
		this (null, value, id,editable,validator,resolver);
	}

	public VCSConfigStringTreeLeaf(String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver) {
		this (null,"",id,editable,validator,resolver); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver) {
		this(parent ,"",id, editable, validator, resolver); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(parent,"",id,editable,validator, resolver, defaults); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String wrappedString, String id, boolean editable,
			VCSConfigValueValidator validator, VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(parent,wrappedString,id,editable,validator, resolver);
		// Defaults are stored as an immutable list in the given order, so the first qualifying
		// entry wins in getDefaultDisplayedValue.
		mDefaults = List.of(defaults);
	}

	public VCSConfigStringTreeLeaf(String value, String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(value,id,editable,validator, resolver);
		mDefaults = List.of(defaults);
	}

	public VCSConfigStringTreeLeaf(String id, boolean editable, VCSConfigValueValidator validator,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this("",id,editable,validator, resolver, defaults); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(String value, String id, boolean editable, VCSConfigVariableResolver resolver) {
		this(null, value, id, editable, null, resolver);
	}

	public VCSConfigStringTreeLeaf(String id, boolean editable, VCSConfigVariableResolver resolver) {
		this(null,"",id,editable,null, resolver); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable,
			VCSConfigVariableResolver resolver) {
		this(parent,"",id, editable, null, resolver); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String id, boolean editable, VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(parent,"",id,editable,null, resolver, defaults); //$NON-NLS-1$
	}

	public VCSConfigStringTreeLeaf(IVCSIsVisible parent, String wrappedString, String id, boolean editable,
			VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(parent, wrappedString, id, editable, null, resolver);
		mDefaults = List.of(defaults);
	}

	public VCSConfigStringTreeLeaf(String value, String id, boolean editable, VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this(value, id, editable, null, resolver);
		mDefaults = List.of(defaults);
	}

	public VCSConfigStringTreeLeaf(String id, boolean editable, VCSConfigVariableResolver resolver, VCSConfigStringTreeLeaf... defaults) {
		this("",id,editable,null,resolver, defaults); //$NON-NLS-1$
	}

	public String getString() {
		return mValue;
	}

	@Override
	public String getDefaultDisplayedValue() {
		// Defaults hidden through their parent are skipped, so a hidden section can't supply
		// fallback text; returns "" when none qualifies.
		for (VCSConfigStringTreeLeaf def: mDefaults) {
			if (def == null) {
				continue;
			}
			if (def.isVisible() && def.getString() != null && !def.getString().isBlank()) {
				return def.getString();
			}
		}
		return ""; //$NON-NLS-1$
	}

	public void setString(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue != null ? mValue : ""; //$NON-NLS-1$
	}

	@Override
	public String getDisplayedValue() {
		// Goes through getString rather than mValue, so a subclass overriding getString also
		// controls the blank check.
		String val = getString();
		if (val == null || val.isBlank()) {
			return getDefaultDisplayedValue();
		}
		return val;
	}

	@Override
	public boolean isValue() {
		String val = getString();
		// A blank own value counts as a value only when no default would fill it; own "" with a
		// visible default "main" gives false.
		return (val == null || val.isBlank()) ? getDefaultDisplayedValue().equals("") : true; //$NON-NLS-1$
	}

	@Override
	public boolean isEmpty() {
		return mValue.isBlank();
	}

	public boolean isExportable() {
		// Fails when own and default text are both blank, or when a validator rejects the own
		// value; the validator checks mValue, never the default.
		if (isEmpty() && getDefaultDisplayedValue().isBlank()) {
			return false;
		} else if (mValidator != null && !mValidator.isValid(mValue)) {
			return false;
		}
		return true;
	}

	public boolean isHostIdTreeLeaf() {
		// Matches the leaf by its message-key id.
		return mId.equals("ContentHubConfigUtils.Hosts.HostID"); //$NON-NLS-1$
	}

	public boolean isRepoIdTreeLeaf() {
		return mId.equals("ContentHubConfigUtils.Repos.RepoID"); //$NON-NLS-1$
	}


	public VCSConfigValueValidator getValidator() {
		return mValidator;
	}


}
