package de.dorrevia.mtext.api;

import java.util.Iterator;

/**
* Information object for a model document.
*/
public interface ModelDocumentInformation extends DocumentInformation
{

	/**
	* Retrieves the model preview from the server.
	* @return an iterator with preview objects
	* @throws MTextInstanceClosedException if the document was created by a closed instance
	* @throws MTextCommunicationException if a server-client error occurs and there
	* is no longer any open connection
	*/
	public Iterator getModelPreviewText()
		throws MTextInstanceClosedException, MTextCommunicationException;

	/**
	* Gets the number of parameters of the model.
	* @return the number of parameters
	* @throws MTextInstanceClosedException if the document was created by a closed instance
	* @throws MTextCommunicationException if a server-client error occurs and there
	* is no longer any open connection
	*/
	public int getNumberOfParameters()
		throws MTextInstanceClosedException, MTextCommunicationException;

	/**
	* Gets specified model parameter information.
	* @param position the position of the model parameter
	* @return the information object
	* @throws IndexOutOfBoundsException if the position is out of bounds
	* @throws MTextInstanceClosedException if the document was created by a closed instance
	* @throws MTextCommunicationException if a server-client error occurs and there
	* is no longer any open connection
	*/
	public ModelParameterInformation getModelParameterInformation( int position )
		throws IndexOutOfBoundsException, MTextInstanceClosedException, MTextCommunicationException;

	/**
	* Gets information about all model parameters.
	* @return the information objects
	* @throws MTextInstanceClosedException if the document was created by a closed instance
	* @throws MTextCommunicationException if a server-client error occurs and there
	* is no longer any open connection
	*/
	public ModelParameterInformation[] getModelParameterInformation()
		throws MTextInstanceClosedException, MTextCommunicationException;
}
