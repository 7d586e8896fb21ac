package de.dorrevia.tools.xml.config.ui.dialogs;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * The pattern filter of {@link FilteredTreeEx}: an element is shown when it matches the pattern
 * (a leaf match, {@link #doIsLeafMatch}) or one of its children is shown. Both answers are kept
 * per element until the pattern changes, and subclasses may set them ahead.
 */
public class PatternFilterEx extends PatternFilter {

	private static final Object[] NO_CHILDREN = new Object[0];

	private final Map<Object, Boolean> mElementVisibleCache = new HashMap<Object, Boolean>();

	private final Map<Object, Boolean> mLeafMatchCache = new HashMap<Object, Boolean>();

	@Override
	public void setPattern(String patternString) {
		super.setPattern(patternString);
		clearCaches();
	}

	@Override
	public boolean isElementVisible(Viewer viewer, Object element) {
		Boolean visible = mElementVisibleCache.get(element);
		if (visible == null) {
			visible = Boolean.valueOf(isLeafMatch(viewer, element) || isParentMatch(viewer, element));
			mElementVisibleCache.put(element, visible);
		}
		return visible.booleanValue();
	}

	/**
	 * Whether the element itself matches the pattern, as {@link #doIsLeafMatch} answers once.
	 */
	@Override
	public boolean isLeafMatch(Viewer viewer, Object element) {
		Boolean match = mLeafMatchCache.get(element);
		if (match == null) {
			match = Boolean.valueOf(doIsLeafMatch(viewer, element));
			mLeafMatchCache.put(element, match);
		}
		return match.booleanValue();
	}

	/**
	 * Whether the element's label matches the pattern.
	 */
	protected boolean doIsLeafMatch(Viewer viewer, Object element) {
		return wordMatches(getViewerLabelText(viewer, element));
	}

	/**
	 * The element's children as the viewer's content provider gives them.
	 */
	protected Object[] getChildren(Viewer viewer, Object element) {
		if (viewer instanceof StructuredViewer) {
			Object contentProvider = ((StructuredViewer) viewer).getContentProvider();
			if (contentProvider instanceof ITreeContentProvider) {
				Object[] children = ((ITreeContentProvider) contentProvider).getChildren(element);
				return children != null ? children : NO_CHILDREN;
			}
			if (contentProvider instanceof IStructuredContentProvider) {
				Object[] elements = ((IStructuredContentProvider) contentProvider).getElements(element);
				return elements != null ? elements : NO_CHILDREN;
			}
		}
		return NO_CHILDREN;
	}

	/**
	 * The element's text in the viewer, or null.
	 */
	protected String getViewerLabelText(Viewer viewer, Object element) {
		if (viewer instanceof StructuredViewer) {
			Object labelProvider = ((StructuredViewer) viewer).getLabelProvider();
			if (labelProvider instanceof ILabelProvider) {
				return ((ILabelProvider) labelProvider).getText(element);
			}
			if (labelProvider instanceof DelegatingStyledCellLabelProvider) {
				return ((DelegatingStyledCellLabelProvider) labelProvider).getStyledStringProvider().getStyledText(element).getString();
			}
		}
		return null;
	}

	protected void setElementVisibleCache(Object element, boolean visible) {
		mElementVisibleCache.put(element, Boolean.valueOf(visible));
	}

	protected void setLeafMatchCache(Object element, boolean leafMatch) {
		mLeafMatchCache.put(element, Boolean.valueOf(leafMatch));
	}

	/**
	 * Forgets the kept answers.
	 */
	protected void clearCaches() {
		mElementVisibleCache.clear();
		mLeafMatchCache.clear();
	}
}
