/*
 * Models a tree leaf holding one enum value, the choices offered for it and an ordered list of
 * fallback leaves. A leaf counts as empty when its value is a not-configured or inherit constant,
 * matched by name, and its displayed and effective values then come from the first visible,
 * non-empty default. RepoPermission values take a separate path: the leaf's own value is combined
 * with the highest permission among the visible defaults. Choice labels and displayed values come
 * from Messages, with a shared not-configured key used instead when mOverwriteInheritedValue is
 * set and the value is unset.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class VCSConfigEnumTreeLeaf<E extends Enum<E>> extends VCSConfigTreeLeaf {

	private static final String VCS_CONFIG_ENUM_TREE_LEAF_NOT_CONFIGURED = "VCSConfigEnumTreeLeaf.NotConfigured";
	private E mValue;
	/**
	 * Choices shown to the user; setValue and getValueOrdinal index into this array, so its order
	 * must match the displayed list.
	 */
	private final E[] mAllValues;
	private List<VCSConfigEnumTreeLeaf<E>> mDefaults;
	/**
	 * Set only by the RepoPermission constructor, which drops one constant; getValueOrdinal then
	 * subtracts one.
	 */
	private boolean mIsFiltered = false;
	/**
	 * When true, unset constants show the shared not-configured label instead of their own
	 * message.
	 */
	private boolean mOverwriteInheritedValue = false;

	public VCSConfigEnumTreeLeaf(IVCSIsVisible parent, E value, String id, boolean editable) {
		super(parent, id, editable);
		mValue = value;
		// value must be non-null, since its declaring class supplies the choice list.
		mAllValues = filterNotSupported(value);
		mDefaults = new ArrayList<>();
	}


	private E[] filterNotSupported(E value) {
		// For GitHostType both Bitbucket constants are removed from the choices; every other enum
		// offers all its constants.
		if (value instanceof GitHostType) {
			return Arrays.stream(value.getDeclaringClass().getEnumConstants()).filter(v -> v != GitHostType.BITBUCKET_CLOUD && v != GitHostType.BITBUCKET_SERVER).toArray(i -> (E[]) new GitHostType[i]);
		} else {
			return value.getDeclaringClass().getEnumConstants();
		}
	}

	/**
	 * Unlike the first constructor this keeps every constant as a choice, and stores the defaults
	 * in the given order, so earlier entries win.
	 */
	public VCSConfigEnumTreeLeaf(IVCSIsVisible parent, E value, String label, boolean editable, @SuppressWarnings("unchecked") VCSConfigEnumTreeLeaf<E>... defaults) {
		super(parent, label, editable);
		mValue = value;
		mAllValues = value.getDeclaringClass().getEnumConstants();
		mDefaults = List.of(defaults);
	}

	public VCSConfigEnumTreeLeaf(E value, String label, boolean editable) {
		this(null, value, label, editable);
	}

	public VCSConfigEnumTreeLeaf(E value, String label, boolean editable, boolean overwiteInheritedValue) {
		this(null, value, label, editable);
		mOverwriteInheritedValue = overwiteInheritedValue;
	}

	/**
	 * Offers all RepoPermission constants except filteredValue and marks the leaf filtered; the
	 * unchecked cast needs E to be RepoPermission.
	 */
	public VCSConfigEnumTreeLeaf(RepoPermission value, String label, boolean editable, RepoPermission filteredValue) {
		super(null, label, editable);
		mValue = (E) value;
		List<RepoPermission> allValues = new ArrayList<>(List.of(value.getDeclaringClass().getEnumConstants()));
		allValues.remove(filteredValue);
		Enum[] filteredArray = new RepoPermission[allValues.size()];
		mAllValues = (E[]) allValues.toArray(filteredArray);
		mDefaults = new ArrayList<>();
		mIsFiltered = true;
	}

	public VCSConfigEnumTreeLeaf(E value, String label, boolean editable, VCSConfigEnumTreeLeaf<E>... defaults) {
		this(null, value, label, editable, defaults);
	}

	public E getValue() {
		return this.mValue;
	}

	/**
	 * The first visible default with a set value wins; otherwise the first choice that isValueSet
	 * accepts, so null only when every choice is an unset constant.
	 */
	private E getDefaultValue() {
		for (VCSConfigEnumTreeLeaf<E> def : mDefaults) {
			if (def == null) {
				continue;
			}
			if (def.isVisible() && def.getValue() != null && !def.isEmpty()) {
				return def.getValue();
			}
		}
		for (E e : mAllValues) {
			if (isValueSet(e)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Empty defaults are included here, unlike getDefaultValue; findHighestPermission picks among
	 * whatever values remain.
	 */
	private RepoPermission getDefaultPermissionValue() {
		Stream<RepoPermission> defaults = mDefaults.stream().filter(def -> def != null && def.isVisible() && def.getValue() != null).map(def -> (RepoPermission) def.getValue());
		return RepoPermission.findHighestPermission(defaults);
	}

	private boolean isValueSet(E value) {
		// Comparison is by constant name, ignoring case, so a constant named NOT_CONFIGURED or
		// INHERIT in any enum counts as unset.
		if (!value.name().equalsIgnoreCase(GitAuthType.NOT_CONFIGURED.name()) && !value.name().equalsIgnoreCase(RepoPermission.NOT_CONFIGURED.name()) && !value.name().equalsIgnoreCase(GitUserInfoType.INHERIT.name())) {
			return true;
		}
		return false;
	}
	public boolean setValue(int ordinal) {
		// ordinal indexes mAllValues, not the enum itself; an out-of-range index throws. Returns
		// whether the value changed.
		if (mValue != mAllValues[ordinal]) {
			mValue = mAllValues[ordinal];
			return true;
		}
		return false;
	}

	/**
	 * Labels keep mAllValues order so a chosen index can go straight to setValue.
	 */
	public String[] getAllValues() {
		return List.of(mAllValues).stream().map(val -> {
			// gesetzter Enum-Wert ODER Enum-Wert soll nicht übernommen werden?
			boolean inherited = isValueSet(val) || !mOverwriteInheritedValue;
			// Dann ganz normal Messages retournieren.
			return inherited ? Messages.getString(val.toString()) : Messages.getString(VCS_CONFIG_ENUM_TREE_LEAF_NOT_CONFIGURED);

		}).toArray(String[]::new);
	}

	public String getValueAsString() {
		boolean inherited = isValueSet(mValue) || !mOverwriteInheritedValue;
		return inherited ? Messages.getString(mValue.toString()) : Messages.getString(VCS_CONFIG_ENUM_TREE_LEAF_NOT_CONFIGURED);
	}

	@Override
	public String getDisplayedValue() {
		// Enum-Wert direkt gesetzt?
		if (mValue == null || isEmpty()) {
			// Nein? Defaultwert retournieren.
			return getDefaultDisplayedValue();
		}
		// Sonst eigenen Wert retournieren.
		return Messages.getString(mValue.toString());
	}

	/**
	 * Returns the label of whichever is higher, the own value or the defaults' highest, with the
	 * shared not-configured label when that result is NOT_CONFIGURED and overwriting is on; null
	 * for other enums.
	 */
	public String getHighestPermission() {
		if (mValue instanceof RepoPermission) {
			RepoPermission val = RepoPermission.getHigherPermission((RepoPermission) mValue, getDefaultPermissionValue());
			return (val == RepoPermission.NOT_CONFIGURED && mOverwriteInheritedValue) ? Messages.getString(VCS_CONFIG_ENUM_TREE_LEAF_NOT_CONFIGURED) : Messages.getString(val.toString());
		} else {
			return null;
		}
	}
	/**
	 * True when the own value is unset, or when getHigherPermission returns the own value itself.
	 */
	public boolean isHighestPermission() {
		if (mValue instanceof RepoPermission) {
			RepoPermission val = RepoPermission.getHigherPermission((RepoPermission) mValue, getDefaultPermissionValue());
			return !isValueSet(mValue) || val == mValue;
		} else {
			return false;
		}
	}

	@Override
	public String getDefaultDisplayedValue() {
		// RepoPermission leaves fall back to the highest default, other enums to getDefaultValue;
		// empty string when nothing qualifies.
		E val = (mValue instanceof RepoPermission) ? (E) getDefaultPermissionValue() : getDefaultValue();
		if (val != null) {
			boolean inherited = isValueSet(val) || !mOverwriteInheritedValue;
			return inherited ? Messages.getString(val.toString()) : Messages.getString(VCS_CONFIG_ENUM_TREE_LEAF_NOT_CONFIGURED);
		}

		return "";
	}

	/**
	 * Unlike getDefaultValue, this fallback never consults mAllValues, so it returns null when no
	 * visible default is set.
	 */
	public E getEffectiveEnumValue() {
		if (mValue instanceof RepoPermission) {
			return (E) RepoPermission.getHigherPermission((RepoPermission) mValue, getDefaultPermissionValue());
		}
		// Enum-Wert direkt gesetzt?
		if (mValue == null || isEmpty()) {
			// Nein? Defaultwert retournieren.
			for (VCSConfigEnumTreeLeaf<E> def : mDefaults) {
				if (def == null) {
					continue;
				}
				if (def.isVisible() && def.getValue() != null && !def.isEmpty()) {
					return def.getValue();
				}
			}

			return null;
		}
		// Sonst eigenen Wert retournieren.
		return mValue;
	}

	@Override
	public boolean isValue() {
		// True when the own value is set, or when there is no default that could fill in for it.
		return (mValue != null && !isEmpty()) ? true : getDefaultValue() == null;
	}

	@Override
	public boolean isEmpty() {
		// Needs a non-null mValue; getDisplayedValue and getEffectiveEnumValue check for null
		// before calling this.
		return !isValueSet(mValue);
	}

	public int getValueOrdinal() {
		// Converts back to an mAllValues index; on a filtered leaf, enum ordinal 3 gives index 2.
		return this.getValue().ordinal() - (mIsFiltered ? 1 : 0);
	}
}
