/*
 * GWT AutoBean factory whose hyphenationPattern() yields an AutoBean wrapping a
 * HyphenationPatternList bean.
 */
package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

@SuppressWarnings("javadoc")
public interface HyphenationPatternListFactory extends AutoBeanFactory {

	AutoBean<HyphenationPatternList> hyphenationPattern();
}
