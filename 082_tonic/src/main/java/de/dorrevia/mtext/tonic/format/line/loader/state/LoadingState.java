/*
 * The three outcomes of a loading step, also usable wherever a FormatterResult is expected.
 */
package de.dorrevia.mtext.tonic.format.line.loader.state;

import de.dorrevia.mtext.tonic.format.line.helpers.FormatterResult;

public enum LoadingState implements FormatterResult {
	CONTINUE, CURRENT_ITEM_FINISHED, CHANGE_LOADER;
}
