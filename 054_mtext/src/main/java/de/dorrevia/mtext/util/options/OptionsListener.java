/*
 * Declares two callbacks, each handed an AbstractOptionList.
 */
package de.dorrevia.mtext.util.options;

public interface OptionsListener
{
	void afterLoad(AbstractOptionList list);
	void beforeStore(AbstractOptionList list);
}
