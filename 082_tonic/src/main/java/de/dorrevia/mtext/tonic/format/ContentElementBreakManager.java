package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

/**
 * Break manager for content flow elements. It handles keep together, keep with previous and the
 * local widow count across a break.
 */
public class ContentElementBreakManager<F extends AbstractContentFlowPartialFormatter> extends DefaultBreakManager<F> {

	ContentElementBreakManager() {
		// nothing to do
	}

	@Override
  protected void updateBreakOptions(BreakContainerOptions options) {
		super.updateBreakOptions(options);

		// take over the keep-with-previous flag of the formatter
		options.setKeepWithPrevious(getPartialFormatter().isKeepWithPrevious());
	}

	@Override
	protected PropertyValues collectFormatterBreakData(BreakContainerOptions options) {
		// clear keep together for the continued part of the element
    PropertyValues values = super.collectFormatterBreakData(options);
    F formatter = this.getPartialFormatter();
    // Keep together is cleared for the continued part. During column reformatting this only
    // happens when the local value was already false.
    if(formatter.isKeepTogether() && (!options.isColumnReformatting() ||
        Boolean.FALSE.equals(formatter.getLocalProperty(ContentFlowProperties.KEEP_TOGETHER)))) {
				// paragraph must not start in new page again due to keep together.
				// if flag is set to false by breaking of a line, we let it be false ...
				values.put(ContentFlowProperties.KEEP_TOGETHER, false);
    }
		// pass on the local widow count
    Integer widowCount = (Integer) formatter.getLocalProperty(OrphanWidowProperties.WIDOWS);
    // A local widow count is copied only when one is set.
    if(widowCount != null)
      values.put(OrphanWidowProperties.WIDOWS, widowCount);
		return values;
	}

	@Override
	protected void validateBreakProcess() throws DOMVisitorException{
		super.validateBreakProcess();

		F formatter = getPartialFormatter();
		Boolean keepTogether = (Boolean) formatter.getLocalProperty(ContentFlowProperties.KEEP_TOGETHER);
		// A local false against a style value of true means the element could not be kept
		// together, so it is reported as too big.
		if(keepTogether == Boolean.FALSE) {
			// keep-together was cleared locally although the style requires it,
			// so the content is too big
			Boolean kp = (Boolean) formatter.getStyleProperty(ContentFlowProperties.KEEP_TOGETHER);
			if(Boolean.TRUE == kp) {
				formatter.resetRebreakInfo();
				formatter.produceContentTooBigException();
			}
		}
		// a local widow count also means the content is too big
		Integer widowCount = (Integer) formatter.getLocalProperty(OrphanWidowProperties.WIDOWS);
		// Any local widow count, whatever its value, reports the content as too big.
		if(widowCount != null) {
			formatter.resetRebreakInfo();
			formatter.produceContentTooBigException();
		}
	}

	@Override
	protected void cleanOptionsBeforeParentBreak(BreakContainerOptions options) {
		super.cleanOptionsBeforeParentBreak(options);
		F formatter = getPartialFormatter();
		boolean validView = formatter.isValidView();
		// The keep-with-next and keep-with-previous links are dropped only for a valid view.
		if(validView) {
			// prevents us from breaking at this element
			formatter.updateParentKeepWithNext(false);
			options.setKeepWithPrevious(false);
		}
	}

}
