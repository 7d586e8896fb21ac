/*
 * A table that stands in as a repeated table header or footer at a fixed position, keeping the
 * table it belongs to and optional source text. Its start offset is its position, and it reports
 * itself as protected, without a parent element and never an empty back page.
 */
package de.dorrevia.mtext.editor.model;

public abstract class AbstractTableHeaderFooterInstance extends Table implements HeaderFooterInstance {
    /**
     * Source text as given to setSourceLines; null until that is called.
     */
    private String mSourceLines;
	private int mPosition;
	private final Table mParentTable;
    
    public AbstractTableHeaderFooterInstance(AbstractDocumentSection parentSection, Table parentTable, int position) {
        // The cast throws ClassCastException when the section passed in is not a DocumentSection.
        super(parentSection.getDocument(), (DocumentSection) parentSection, parentSection.getFont());
        mParentTable = parentTable;
        mPosition = position;
    }

    public String getSourceLines() {
		return mSourceLines;
	}

	public void setSourceLines(String sourceLines) {
		this.mSourceLines = sourceLines;
	}

	@Override
    public int getPosition() {
        return mPosition;
    }

    @Override
	public int getStartOffset() {
        return mPosition;
    }

    public Table getParentTable() {
    	return mParentTable;
    }
    
    @Override
    public AbstractDocumentElement getParentElement() {
        return null;
    }

    @Override
    public boolean isProtected() {
        return true;
    }

    @Override
    public boolean isEmptyBackPage() {
    	return false;
    }
    
}
