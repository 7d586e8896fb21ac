/*
 * Builds a styled tree label by appending pieces to one StyledString, each method returning this
 * so calls chain. Most pieces call spaceIfNeeded first to get a single separating space, while
 * rootFile and sfAbbrev append directly. build returns that same StyledString, so appending after
 * build changes it.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.lables;

import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;

import org.eclipse.jface.viewers.StyledString;

public class LabelBuilder {
	private final StyleHelper mHelper;

	private final StyledString mStyledString = new StyledString();

	public LabelBuilder(StyleHelper styleHelper) {
		mHelper = styleHelper;
	}

	private static boolean isTrimNeeded(String text) {
		if (text.length() > 40)
			return true;
		return false;
	}

	/**
	 * Text longer than 40 characters is cut to its first 40 and followed by indicator, e.g. 50
	 * characters with "..." give 43; shorter text comes back unchanged.
	 */
	public static String trim(String text, String indicator) {
		if (isTrimNeeded(text)) {
			text = text.substring(0, 40);
			text += indicator;
		}
		return text;
	}

	public StyledString build() {
		return mStyledString;
	}

	public LabelBuilder rootFile(final String filename) {
		mStyledString.append(filename, mHelper.mStylerBold);
		return this;
	}

	public LabelBuilder sfBeginObjectHint(final String hint) {
		if (hint != null) {
			spaceIfNeeded();
			mStyledString.append(hint, mHelper.mStylerBlueBold);
		}
		return this;
	}

	/**
	 * Null throws, while an empty string is accepted and appended.
	 */
	public LabelBuilder sfAbbrev(final String abbreviation, final boolean bold) {
		if (abbreviation == null) {
			throw new IllegalArgumentException("Abbreviation cannot be empty");
		}
		if (bold) {
			mStyledString.append(abbreviation, mHelper.mStylerBold);
		} else {
			mStyledString.append(abbreviation);
		}
		return this;
	}

	public LabelBuilder sfDetail(final String detail) {
		if (detail != null) {
			spaceIfNeeded();
			String d = detail;
			if (isTrimNeeded(detail))
				d = trim(detail, "...");
			mStyledString.append("(" + d + ")", mHelper.mStylerGray);
		}
		return this;
	}

	public LabelBuilder sfHint(final String hint) {
		if (hint != null) {
			spaceIfNeeded();
			mStyledString.append(hint, mHelper.mStylerLightGray);
		}
		return this;
	}

	/**
	 * Adds one space only when something is already appended and does not end in a space, so the
	 * first piece gets no leading space.
	 */
	private void spaceIfNeeded() {
		if ((mStyledString.length() != 0) && !mStyledString.getString().endsWith(" ")) {
			mStyledString.append(" ");
		}
	}

	/**
	 * Unlike the static trim, this always cuts, so text shorter than 40 characters makes substring
	 * throw StringIndexOutOfBoundsException.
	 */
	public String trim(String text) {
		return text.substring(0, 40);
	}

	public LabelBuilder tripletDetail(final String detail) {
		return sfDetail(detail);
	}

	public LabelBuilder tripletHint(final String hint) {
		if (hint != null) {
			spaceIfNeeded();
			mStyledString.append(hint, mHelper.mStylerLightGray);
		}
		return this;
	}

	public LabelBuilder tripletName(final int id, final String name) {
		spaceIfNeeded();
		// The id becomes at least two upper-case hex digits in a boxed style, e.g. 10 gives " 0A
		// ", followed by a plain space and the name.
		mStyledString.append(String.format(" %02X ", id), mHelper.mStylerBlueBoxed);
		mStyledString.append(" ");
		mStyledString.append(name, mHelper.mStylerBlue);
		return this;
	}

	public LabelBuilder badTriplet(final String name) {
		spaceIfNeeded();
		mStyledString.append(" " + name + " ", mHelper.mStylerRedBoxed);
		return this;
	}

	public LabelBuilder badTriplet(final int id, final String name, final String message) {
		spaceIfNeeded();
		mStyledString.append(String.format(" %02X ", id), mHelper.mStylerRedBoxed);
		mStyledString.append(" " + name + " ", mHelper.mStylerRed);
		mStyledString.append(" " + message + " ", mHelper.mStylerRedBoxed);
		return this;
	}

}
