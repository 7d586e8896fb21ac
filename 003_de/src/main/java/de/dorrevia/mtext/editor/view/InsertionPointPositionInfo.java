package de.dorrevia.mtext.editor.view;

/**
 * Stores the layout position and document position of an insertion point.
 */
public class InsertionPointPositionInfo {
	private final int mPosition;
	private final int mDocumentPosition;
	
	/**
	 * Creates a new instance.
	 * @param position Layout position.
	 * @param documentPosition Document position.
	 */
	public InsertionPointPositionInfo(int position, int documentPosition) {
		mPosition = position;
		mDocumentPosition = documentPosition;
	}
	
	/**
	 * @return Layout position.
	 */
	public int getPosition() {
		return mPosition;
	}
	
	/**
	 * @return Document position.
	 */
	public int getDocumentPosition() {
		return mDocumentPosition;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals() compares, so equal objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + mDocumentPosition;
		result = prime * result + mPosition;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: an instance of a subclass is never equal to an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		InsertionPointPositionInfo other = (InsertionPointPositionInfo)obj;
		if (mDocumentPosition != other.mDocumentPosition)
			return false;
		if (mPosition != other.mPosition)
			return false;
		return true;
	}
}
