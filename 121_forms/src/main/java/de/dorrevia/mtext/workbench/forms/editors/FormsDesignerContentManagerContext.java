/*
 * Holds state shared while forms designer pages are laid out: the document's syntax tree, the list
 * of page infos and the show-all-conditional-graphics flag. Package-private methods clear, add and
 * sort the pages. Callers read pages by index or by an element id a page contains.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormsDesignerContentManagerContext {

	private final List<FormsDesignerPageInfo> mPages = new ArrayList<FormsDesignerPageInfo>();
	private final MTextDocumentSyntax mSyntaxTree;

	private boolean mShowAllConditionalGraphics;

	public FormsDesignerContentManagerContext(MTextDocumentSyntax syntaxTree) {
		mSyntaxTree = syntaxTree;
	}

	/**
	 * Orders pages by ascending top position. Collections.sort is stable, so pages with equal tops
	 * keep their insertion order.
	 */
	void sortPages() {
		Collections.sort(mPages, new Comparator<FormsDesignerPageInfo>() {
			public int compare(FormsDesignerPageInfo o1, FormsDesignerPageInfo o2) {
				return Integer.valueOf(o1.getPageTop()).compareTo(o2.getPageTop());
			}
		});
	}

	public int getPageCount() {
		return mPages.size();
	}

	void addPage(FormsDesignerPageInfo currentPageInfo) {
		mPages.add(currentPageInfo);
	}

	void clearPages() {
		mPages.clear();
	}

	public MTextDocumentSyntax getSyntaxTree() {
		return mSyntaxTree;
	}

	public FormsDesignerPageInfo getPage(int index) {
		// Any index outside 0 to size-1, negative ones included, returns null instead of throwing.
		try {
			return mPages.get(index);
		}
		catch(IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns the first page in the current list order whose form page syntax contains the id.
	 * Pages without syntax are skipped, and null means no page matched.
	 */
	public FormsDesignerPageInfo findPageByElementId(String id) {
		for (FormsDesignerPageInfo page : mPages) {
			FormPageSyntax formPageSyntax = page.getFormPageSyntax();
			if (formPageSyntax != null) {
				if (formPageSyntax.findElementById(id) != null) {
					return page;
				}
			}
		}
		return null;
	}

	public boolean showAllConditionalGraphics() {
		return mShowAllConditionalGraphics;
	}

	public void setShowAllConditionalGraphics(boolean showAllConditionalGraphics) {
		mShowAllConditionalGraphics = showAllConditionalGraphics;
	}
}
