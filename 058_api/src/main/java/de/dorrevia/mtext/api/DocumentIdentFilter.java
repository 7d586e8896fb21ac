package de.dorrevia.mtext.api;

/**
 * The convenience class groups all DocumentIdent(Multi)filter instances.
 * For all subclasses the filter field is set to DOCUMENT_IDENT and the filter
 * field type is set to DOCUMENT_IDENT.
 * See the superclass SimpleFilter for more information.
 *
 * @see FilterField, SimpleFilter
 **/
public abstract class DocumentIdentFilter extends SimpleFilter
{
	public DocumentIdentFilter () {
		// Field and field type are fixed for every subclass.
		super( FilterField.DOCUMENT_IDENT, FilterFieldType.DOCUMENT_IDENT );
	}


	/**
	 * Subclasses supply the values in their own text.
	 */
	public String toString() {
		return "filter on document ID ";
	}
}
