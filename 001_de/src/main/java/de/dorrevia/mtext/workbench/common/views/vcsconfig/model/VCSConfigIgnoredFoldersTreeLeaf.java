/*
 * Tree leaf wrapping a list of ignored folder names, shown joined with "; " and always counted as
 * a value and as exportable.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import java.util.ArrayList;
import java.util.List;

public class VCSConfigIgnoredFoldersTreeLeaf extends VCSConfigTreeLeaf {


	/**
	 * Holds the caller's list reference from the first constructor; export and getIgnoredFolders
	 * return this same list.
	 */
	private final List<String> mIgnoredFolders;


	public VCSConfigIgnoredFoldersTreeLeaf(List<String> ignoredFolders, String id, boolean editable) {
		super(null, id, editable);
		mIgnoredFolders = ignoredFolders;
	}

	public VCSConfigIgnoredFoldersTreeLeaf(String id, boolean editable) {
		this(new ArrayList<String>(), id, editable);
	}


	public List<String> export() {
		return mIgnoredFolders;
	}

	public boolean isExportable() {
		return true;
	}

	@Override
	public String getDisplayedValue() {
		return this.getDefaultDisplayedValue();
	}

	@Override
	public String getDefaultDisplayedValue() {
		return this.getTooltipString(false);
	}

	@Override
	public boolean isEmpty() {
		return mIgnoredFolders.isEmpty();
	}

	@Override
	public boolean isValue() {
		return true;
	}

	@Override
	public String toString() {
		return getDisplayedValue();
	}

	public String getTooltipString(boolean doLineBreaks) {
		StringBuilder sb = new StringBuilder();
		mIgnoredFolders.forEach(f -> sb.append(f).append(doLineBreaks ? "\n" : "; "));
		// Strips only the trailing separator: folders a and b give "a; b", or "a" and "b" on
		// separate lines.
		return sb.toString().replaceAll("(;\\s|\\n)$", "");
	}


	/**
	 * Replaces the contents in place so every holder of the list sees the change; the list must be
	 * modifiable.
	 */
	public void setIgnoredFolders(List<String> ignoredFolders) {
		mIgnoredFolders.clear();
		mIgnoredFolders.addAll(ignoredFolders);
	}


	public List<String> getIgnoredFolders() {
		return mIgnoredFolders;
	}


}
