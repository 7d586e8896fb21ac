/*
 * Names one font family and holds a string for each of its normal, bold, italic and bold-italic
 * styles.
 */
package de.dorrevia.mtext.tonic.utils.shared.font;

public interface FontInfo {

	String getFamily();

	String getNormal();

	String getBold();

	String getItalic();

	String getBoldItalic();

	void setFamily(String family);

	void setNormal(String normal);

	void setBold(String bold);

	void setItalic(String italic);

	void setBoldItalic(String boldItalic);
}
