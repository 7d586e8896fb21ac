/*
 * A content view that stands for one inline field inside a line of text. The field counts as
 * exactly one character (a NUL value of length 1 that is never empty), so line and offset logic in
 * ContentView treats it like a single glyph. Visitors are sent to the inline-field start and end
 * callbacks, and the view acts as a focus manager. The above-label size increment is only stored
 * here and is set and read by callers.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;

import java.util.Map;

/**
 * Serves as inline container for all inline sections which add an
 * element to the generated text
 *
 */
public class InlineFieldView extends ContentView<ParentedView> implements EditableView 
{
	private int mAboveLabelContentSizeIncrement;
	
	InlineFieldView(ParentedView parent, int spanItemId, FormattingToken token)
	{
		super(parent,spanItemId, token, false);
	}
	
	@Override
	protected PropertyValues createProperties() {
		return new PropertyValues(32, 0.8F);
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor handler, Map renderInfo) {
		return handler.visitInlineFieldStart(this, renderInfo);
	}
	
	@Override
	public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
		return handler.visitInlineFieldEnd(this, currentResult);
	}
	
	@Override
	public String getValue(boolean calculateCaseCorrectionOutput) {
		return String.valueOf('\0');
	}
	
	@Override
	public int length(boolean calculatedOutput) {
		// Fixed at 1 whatever calculatedOutput is, matching getValue; for an RTL field
		// viewOffsetToDomOffset then maps 0 to 1 and 1 to 0.
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public boolean maintainsFocus() {
		return true;
	}
	
	public boolean hasTextOutput() {
		InlineFieldType type = getProperty(InlineFieldProperties.FIELD_TYPE);
		// Only these five field types report text output; any other type returns false.
		switch (type) {
		case EDITFIELD:
		case COMBOBOX:
		case EDITABLE_COMBOBOX:
		case DATEFIELD:
		case TIMEFIELD:
			return true;
		default:
			return false;
		}
	}
	
	public void setAboveLabelContentSizeIncrement(
			int aboveLabelContentSizeIncrement) {
		mAboveLabelContentSizeIncrement = aboveLabelContentSizeIncrement;
	}
	
	public int getAboveLabelContentSizeIncrement() {
		return mAboveLabelContentSizeIncrement;
	}
}
