/*
 * Hyphenation data made of a class list, pattern and exception maps keyed by string, and boxed
 * minimum counts before and after, which may be null.
 */
package de.dorrevia.mtext.tonic.utils.shared.hyphenation;

import java.util.List;
import java.util.Map;

/**
 * Defines a list of available hyphenation patterns.
 */
public interface HyphenationPatternList {

	List<String> getClasses();

	Map<String, String> getPatterns();

	Map<String, String> getExceptions();

	void setClasses(List<String> classes);

	void setPatterns(Map<String, String> patterns);

	void setExceptions(Map<String, String> exceptions);
	
	Integer getMinBefore();
	
	void setMinBefore(Integer minBefore);
	
	Integer getMinAfter();

	void setMinAfter(Integer minAfter);
}
