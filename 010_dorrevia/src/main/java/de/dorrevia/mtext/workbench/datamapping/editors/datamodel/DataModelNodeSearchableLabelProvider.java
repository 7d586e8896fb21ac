/*
 * Renders tree cells with text and images taken from a wrapped label provider, then highlights
 * search matches reported by a TreeSearchComposite. Highlighting applies only to the configured
 * column. Each element's matches are numbered from the value stored for it in the composite's
 * occurrence map. The match whose number equals the composite's current index is painted dark
 * orange, and all others yellow. The two colours are registered once, when the class loads.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class DataModelNodeSearchableLabelProvider extends StyledCellLabelProvider {

	protected static final String OCCURANCE_MARK_COLOR = "DataModelNodeSearchableLabelProvider.OccurenceMarkColor";
	protected static final String OCCURANCE_MARK_DARK_COLOR = "DataModelNodeSearchableLabelProvider.OccurenceMarkDarkColor";

	static {
		// The colours go into the shared JFace registry under these keys so that update can fetch
		// them by name.
		ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
		
		colorRegistry.put(OCCURANCE_MARK_COLOR, new RGB(255,255,0));
		colorRegistry.put(OCCURANCE_MARK_DARK_COLOR, new RGB(255,128,0));
	}
	
	private TreeSearchComposite mTreeSearchComposite;
	private ILabelProvider mDataModelLabelProvider;
	private final int mColumnIndex;

	public DataModelNodeSearchableLabelProvider(
			int columnIndex,
			TreeSearchComposite structureTreeSearchComposite,
			ILabelProvider dataModelLabelProvider) {
		// COLORS_ON_SELECTION keeps the highlight backgrounds visible while a row is selected.
		super(StyledCellLabelProvider.COLORS_ON_SELECTION);
		mColumnIndex = columnIndex;
		mTreeSearchComposite = structureTreeSearchComposite;
		mDataModelLabelProvider = dataModelLabelProvider;
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);
		Object element = cell.getElement();
		int cellColumnIndex = cell.getColumnIndex();
		
		String cellText;
		Image cellImage;
		
		// A table label provider is given the cell's column index; a plain provider returns the
		// same text and image for every column.
		if (mDataModelLabelProvider instanceof ITableLabelProvider) {
			ITableLabelProvider tableLabelProvider = (ITableLabelProvider) mDataModelLabelProvider;
			cellText = tableLabelProvider.getColumnText(element, cellColumnIndex);
			cellImage = tableLabelProvider.getColumnImage(element, cellColumnIndex);			
		} else {
			cellText = mDataModelLabelProvider.getText(element);
			cellImage = mDataModelLabelProvider.getImage(element);
		}
		
		cell.setText(cellText);
		cell.setImage(cellImage);
		// Clears ranges from the previous render, so stale highlights vanish when the search text
		// is cleared or no longer matches.
		cell.setStyleRanges(new StyleRange[0]);

		String textToSearch = mTreeSearchComposite.getTextToSearch();

		if (textToSearch == null || textToSearch.isEmpty() || cellColumnIndex != mColumnIndex) {
			return;
		}
		// Only the cell text is lowercased; textToSearch is used as given, so a match needs the
		// search text to already be in lower case.
		String text = cell.getText().toLowerCase();
		List<StyleRange> resultStyleRanges = new ArrayList<StyleRange>();

		if (text.contains(textToSearch) == true) {
			// Elements with no entry in the occurrence map get no highlights, even when their text
			// matches.
			if (mTreeSearchComposite.getOccurenceMap().get(cell.getElement()) != null) {
				int occurenceIndex = mTreeSearchComposite.getOccurenceMap().get(cell.getElement());
				int index = text.indexOf(textToSearch, 0);
				if (index > -1) {
					while (index > -1) {
						StyleRange newRange = new StyleRange();
						newRange.start = index;
						newRange.length = textToSearch.length();
						// With a stored start of 4 and two matches in the text, the matches are
						// numbered 4 and 5; a current index of 5 darkens the second one.
						if (mTreeSearchComposite.getCurrentIndex() == occurenceIndex) {
							newRange.background = JFaceResources.
									getColorRegistry().get(OCCURANCE_MARK_DARK_COLOR);
						} else {
							newRange.background = JFaceResources.
									getColorRegistry().get(OCCURANCE_MARK_COLOR);
						}
						occurenceIndex++;
						resultStyleRanges.add(newRange);
						// Searching resumes after the end of the match, so overlapping matches are
						// not counted: "aa" in "aaa" yields one range, at 0.
						index = text.indexOf(textToSearch, index
								+ textToSearch.length());
					}
				}
			}
		}
		cell.setStyleRanges(resultStyleRanges.toArray(new StyleRange[] {}));
	}

}
