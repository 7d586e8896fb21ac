/*
 * Base of guide tree entries: each has an ID, a localized title and hint, a parent ID, an item
 * list of child contributions and a visibleIf script. Property changes are not applied in place.
 * setVisibleIf and the subclass setters go through setGuideContributionProperty, which wraps a
 * static PropertySetter in a SetUIContributionPropertyOperation located by the part's tree
 * position and this entry's item index. Subclasses implement create to copy themselves with a new
 * child list.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public abstract class GuideContribution {
	/**
	 * Joined to type names to form the ACTION_LINK, CONTENT_LINK and GUIDE_FOLDER prefixes, so
	 * ACTION_LINK is "ActionLink@".
	 */
	protected static final String SEPARATOR = "@";
	public final static String VISIBLE_IF_PROPERTY_NAME = "visibleIf";
	public final static String SCRIPT_PROPERTY_NAME = "script";

	public static final String ACTION_LINK = "ActionLink" + SEPARATOR;
	public static final String CONTENT_LINK = "ContentLink" + SEPARATOR;
	public static final String GUIDE_FOLDER = "GuideFolder" + SEPARATOR;

	public GuideContribution(String id, Localizable title, String parentId,
			List<GuideContribution> items, Localizable hint,
			Script visibleIfScript) {
		mVisibleIf = visibleIfScript;
		mId = id;
		mTitle = title;
		mParentId = parentId;
		// A null list leaves the items empty; otherwise the given items are added to this entry's
		// own list.
		if (items != null) {
			mItems.addAll(items);
		}
		mHint = hint;
	}

	final private String mId;

	@Attribute
	public String getId() {
		return mId;
	}

	private final Localizable mTitle;

	public Localizable getTitle() {
		return mTitle;
	}

	/**
	 * Returns "" when no Localizable title is set; otherwise returns the title's value for the
	 * given language.
	 */
	public String getTitle(Language language) {
		return (mTitle == null) ? "" : mTitle.getValue(language);
	}

	private final DefaultItemList<GuideContribution> mItems = new DefaultItemList<GuideContribution>();

	public ItemList<GuideContribution> getItems() {
		return mItems;
	}

	final private String mParentId;

	public String getParentId() {
		return mParentId;
	}

	public void addItem(GuideContribution contribution) {
		mItems.add(contribution);
	}

	final private Localizable mHint;
	private Script mVisibleIf;

	public Localizable getHint() {
		return mHint;
	}

	/** This is the script that needs to be true to show this link */
	public String getVisibleIf() {
		return (mVisibleIf == null) ? null : mVisibleIf.getScript();
	}

	@Attribute(name = VISIBLE_IF_PROPERTY_NAME)
	public Script getVisibleIfScript() {
		return mVisibleIf;
	}

	public String getHint(Language language) {
		return (mHint == null) ? "" : mHint.getValue(language);
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * The old value is the script text from getVisibleIf, and VISIBLE_IF_SETTER rebuilds a Script
	 * from the new text.
	 */
	public Operation setVisibleIf(Part part, String visibleIf) {
		return setGuideContributionProperty(part, getVisibleIf(), visibleIf,
				VISIBLE_IF_SETTER);
	}

	private static final AbstractElement.PropertySetter VISIBLE_IF_SETTER = new AbstractElement.PropertySetter<GuideContribution, String>() {
		@Override
		public void setProperty(GuideContribution element, String visibleIf) {
			element.mVisibleIf = Script.fromString(visibleIf);
		}

		@Override
		public String getPropertyName() {
			return VISIBLE_IF_PROPERTY;
		}
	};

	public static final String VISIBLE_IF_PROPERTY = "GuideContribution.VisibleIf";

	/**
	 * Builds the operation from the part's TreePosition, this entry's index as found by
	 * findUIContributionItemIndex, the old and new values, and the setter. No field is changed
	 * here.
	 */
	protected <T extends GuideContribution, V> Operation setGuideContributionProperty(
			Part part, V originalValue, V value, AbstractElement.PropertySetter<T, V> setter) {
		return new UIContribution.SetUIContributionPropertyOperation<T, V>(new TreePosition(
				part), UIContribution.SetUIContributionPropertyOperation.findUIContributionItemIndex(part, this),
				originalValue, value, setter);
	}

	public abstract GuideContribution create(List<GuideContribution> items);
}
