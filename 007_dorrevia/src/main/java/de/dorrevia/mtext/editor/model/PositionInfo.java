/*
 * Records where a line came from (resource, line number and text) and the document position it
 * maps to. It also holds a creation order that the owner sets after construction to order entries
 * that share a position.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Fields for storing single line information.
 */
public class PositionInfo {
	private final int mLineNumber;
	private final String mOriginalLine;
	/**
	 * The constructor does not set this; it stays 0 until setCreationOrder is called.
	 */
	private int mCreationOrder;
	private final String mResourceName;
	private int mDocumentPosition;

        public PositionInfo(int lineNumber, String originalLine,
		     String resourceName, int documentPosition) {
		this.mLineNumber = lineNumber;
		this.mOriginalLine = originalLine;
		this.mResourceName = resourceName;
		this.mDocumentPosition = documentPosition;
	}

        public int getLineNumber() { return this.mLineNumber; }
        public String getOriginalLine() { return this.mOriginalLine; }
        
        public String getResourceName() { return this.mResourceName; }
        public int getDocumentPosition() { return this.mDocumentPosition; }

        int getCreationOrder() {
                return this.mCreationOrder;
        }

        void setCreationOrder(int creationOrder) {
                this.mCreationOrder = creationOrder;
        }

        public String toString() {
            return "PositionInfo(" + this.mOriginalLine + " in " + this.mResourceName + ":" + this.mLineNumber + " (" + this.mDocumentPosition + ")";
        }
}
