/*
 * Namespace, element and attribute names shared by the SAX writer and the content handler that
 * reads them back.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

class AfpXmlConst {
	public static final String NAMESPACE = "urn:de:dorrevia:mtext:afp";
	public static final String OVR = "ovr";
	public static final String NAME = "name";
	public static final String PAGE_SEGMENT = "ps";
	public static final String CONTAINER = "con";

	private AfpXmlConst() {
	}
}
