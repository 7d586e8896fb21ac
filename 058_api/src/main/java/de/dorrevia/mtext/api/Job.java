package de.dorrevia.mtext.api;

import java.io.InputStream;
import java.io.OutputStream;

public interface Job
{

	/**
	 * Typed constant for the job lifecycle state. The constructor is private, so the four
	 * constants below are the only instances. States compare by their numeric value alone. As a
	 * class nested in an interface it is implicitly public and static.
	 */
	final public static class JobState
	{

		/**
		 * These constants read the int values declared further down. That works only because those
		 * ints are compile-time constants, which the compiler inlines. If they became non-constant
		 * (not final, or computed), they would still be 0 while these objects are built. All four
		 * states would then carry 0 and be equal.
		 */
		public static final JobState CREATED = new JobState( JobState.CREATED_STATE, "Created" );

		public static final JobState ACTIVE = new JobState( JobState.ACTIVE_STATE, "Active" );

		public static final JobState EXECUTING = new JobState( JobState.EXECUTING_STATE, "Executing" );

		public static final JobState TERMINATED = new JobState( JobState.TERMINATED_STATE, "Terminated" );

		// alphabetical order

		private static final int ACTIVE_STATE = 2;

		/**
		 * The declarations are alphabetical, but the values follow the lifecycle: CREATED 1,
		 * ACTIVE 2, EXECUTING 3, TERMINATED 4. The values must stay distinct, since equals and
		 * hashCode use nothing else.
		 */
		private static final int CREATED_STATE = 1;

		private static final int EXECUTING_STATE = 3;

		private static final int TERMINATED_STATE = 4;

		/**
		 * For display only; it takes no part in equality.
		 */
		private final String name;

		/**
		 * Sole identity of a state, used by equals, hashCode and toString.
		 */
		private final int value;

		/**
		 * Private, so no further states can be created outside this class.
		 */
		private JobState( int stateValue, String stateName )
		{
			value = stateValue;
			name = stateName;
		}

		/**
		 * Compares the numeric value only and ignores the display name. A null argument gives
		 * false.
		 */
		public boolean equals( Object object )
		{
			// The null check is covered by instanceof as well, which is false for null.
			return object != null && object instanceof JobState && ((JobState)object).value == value;
		}

		/**
		 * Returns the value, which keeps it consistent with equals; ACTIVE hashes to 2.
		 */
		public int hashCode()
		{
			return value;
		}

		public String toString()
		{
			// Builds e.g. "de.dorrevia.mtext.api.Job$JobState@<identity hash>( Job state: Active(2)
			// )". The hash part differs per instance and run, so the string is unfit for parsing
			// or comparison.
			return super.toString() + "( Job state: " + getDisplayName() + "(" + value + ") )";
		}

		/**
		 * Returns the fixed English name given at construction; it is not localized.
		 */
		public String getDisplayName()
		{
			return name;
		}
	}

	/**
	* Sets the job name.
	* @param name the new job name
	* @throws JobInProgressException if this is called for an active job
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws IllegalArgumentException if the job name is invalid
	*/
	public void setName( String name )
		throws JobInProgressException, JobTerminatedException, IllegalArgumentException;

	/**
	* Gets the job name.
	* @return the job name
	*/
	public String getName();

	/**
	* Sets the configuration for the job.
	* @param configuration the configuration for the job
	* @throws JobInProgressException if this is called for an active job
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws IllegalArgumentException if the specified configuration is invalid
	*/
	public void setConfiguration( Configuration configuration )
		throws JobInProgressException, JobTerminatedException, IllegalArgumentException;

	/**
	* Gets the job configuration.
	* @return the job configuration
	*/
	public Configuration getConfiguration();

	/**
	* Starts the job.
	* @throws JobInProgressException if the job is already active
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public void begin()
		throws JobInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	* Executes the job.
	* @throws JobExecutionException if an error occured while executing the job
	* @throws JobTerminatedException if the job is already terminated
	* @throws JobNotInProgressException if the job hasn't been activated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws MTextCommunicationException if a sever-client error occurs and there
	* is no longer any open connection
	*/
	public void execute()
		throws JobExecutionException, JobTerminatedException, JobNotInProgressException,
		MTextInstanceClosedException, MTextCommunicationException;

	/**
	* Aborts the job.
	* @throws JobTerminatedException if this is method is called after the job is terminated
	* @throws JobNotInProgressException if the job is not activated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public void abort()
		throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException;

	/**
	* Gets the M-Text instance that created the job.
	* @return the instance
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public MText getMText()
		throws MTextInstanceClosedException;

	/**
	* Sets the current folder.
	* This folder is used resolving relative search trees.
	* @param folder the new current folder
	* @throws JobNotInProgressException if this is called for an inactive job
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @see MText#getDefaultFolder
	*/
	public void setCurrentFolder( Folder folder )
		throws JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	* Gets current folder used for resolving relative search trees.
	* @return the current folder
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public Folder getCurrentFolder()
		throws MTextInstanceClosedException;

	/**
	* Gets the job's configuration factory.
	* @return the configuration factory
	*/
	public ConfigurationFactory getConfigurationFactory();

	/**
	* Creates a persistent text document.
	* @param name the document name
	* @param configuration the configuration
	* @return document the document
	* @throws JobTerminatedException if the job is terminated
	* @throws JobNotInProgressException if the job is not activated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	*/
	public PersistentTextDocument createPersistentTextDocument( String name, Configuration configuration )
		throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException,
		InvalidConfigurationTypeException;

	/**
	* Creates a persistent text document in the specified folder.
	* @param folder the folder name
	* @param name the document name
	* @param configuration the configuration
	* @return document the document
	* @throws JobTerminatedException if the job is terminated
	* @throws JobNotInProgressException if the job is not activated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	*/
	public PersistentTextDocument createPersistentTextDocument(
		String folder, String name, Configuration configuration )
		throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException,
		InvalidConfigurationTypeException;

	/**
	* Creates a temporary text document.
	* @param name the document name
	* @param configuration the configuration
	* @return document the document
	* @throws IllegalArgumentException if the name is invalid
	* @throws JobNotInProgressException if the job is not activated
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	*/
	public TemporaryTextDocument createTemporaryTextDocument( String name, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	* Creates a temporary text document in the specified folder.
	* @param folder the folder name
	* @param name the document name
	* @param configuration the configuration
	* @return document the document
	* @throws IllegalArgumentException if the folder or name is invalid
	* @throws JobNotInProgressException if the job is not activated
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	*/
	public TemporaryTextDocument createTemporaryTextDocument(
		String folder, String name, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	* Opens the persistent text document specified by name.
	* @param name the document name or absolute name
	* @param accessMode the access mode
	* @param configuration the configuration
	* @return document the document
	* @throws IllegalArgumentException if the document name is invalid
	* @throws JobNotInProgressException if the job is not activated
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @see #setCurrentFolder
	* @see #getCurrentFolder
	*/
	public PersistentTextDocument openTextDocument(
		String name, DocumentAccessMode accessMode, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	* Opens the persistent text document specified by its document ID.
	* @param id the document id
	* @param accessMode the access mode
	* @param configuration the configuration
	* @return document the document
	* @throws IllegalArgumentException if the document id is invalid
	* @throws JobNotInProgressException if the job is not activated
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	*/
	public PersistentTextDocument openTextDocument(
		long id, DocumentAccessMode accessMode, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	* Gets the document information for a document ID.
	* @param id the document id
	* @param configuration the configuration
	* @return the document information
	* @throws JobNotInProgressException if the job is not activated
	* @throws JobTerminatedException if the job is terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public DocumentInformation getDocumentInformation(
		long id, Configuration configuration )
		throws JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	* Deletes a persistent document specified by its document ID.
	* @param id the document id
	* @param configuration the configuration
	* @throws  IllegalArgumentException if the id is invalid
	* @throws  JobNotInProgressException if the job is not activated
	* @throws  JobTerminatedException if the job is terminated
	* @throws  MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public void deletePersistentTextDocument( long id, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Opens a model document.
	* @param nameOrId the document name
	* @param configuration configuration
	* @return the model document
	* @throws IllegalArgumentException if the nameOrId parameter is invalid
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if the job is already terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration type is invalid
	*/
	public ModelDocument openModelDocument( String nameOrId, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	* Assigns the specified document to this job.
	* @param document the document to be assigned
	* @throws DocumentClosedException if the document is closed
	* @throws IllegalArgumentException if the document is not valid for the job
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws JobNotTerminatedException if another job is not terminated
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidMTextInstanceException if the document was created by another instance
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void assignDocument( Document document )
		throws DocumentClosedException, IllegalArgumentException, JobNotInProgressException,
		JobTerminatedException, JobNotTerminatedException, MTextInstanceClosedException,
		InvalidMTextInstanceException, DocumentTransportedException;

	/**
	* Opens a transported document in this job.
	* @param source the transportable document
	* @param configuration the configuration
	* @return the document
	* @throws IllegalArgumentException if the transportable is not valid for the job
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws DocumentChangedException if the document has been changed
	*/
	public Document openFromTransportableFormat(
		TransportableDocumentFormat source, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException, DocumentChangedException;

	/**
	* Allows a transported document to be reused in the job.
	* @param source the transported document, which is about to be reused
	* @throws IllegalArgumentException if if the transported document is not valid for the job
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	*/
	public void reuseTransportable( TransportableDocumentFormat source )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Deletes a persistent document specified by name.
	* @param nameOrId the document name or absolute name
	* @param configuration the configuration
	* @throws  IllegalArgumentException if the name is invalid
	* @throws  JobNotInProgressException if the job is not activated
	* @throws  JobTerminatedException if the job is terminated
	* @throws  MTextInstanceClosedException if the created job was created by a closed instance
	* @see #setCurrentFolder
	* @see #getCurrentFolder
	*/
	public void deletePersistentTextDocument( String nameOrId, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Renames the specified document.
	* @param oldNameOrId the old document name
	* @param newName the new document name
	* @param configuration the configuration
	* @throws IllegalArgumentException if a name is invalid
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @see #setCurrentFolder
	* @see #getCurrentFolder
	*/
	public void renamePersistentTextDocument( String oldNameOrId, String newName, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Copies the specified document.
	* @param sourceNameOrId the source document name or absolute name
	* @param targetName the target document name or absolute name
	* @param configuration the configuration
	* @throws IllegalArgumentException if a name is invalid
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @see #setCurrentFolder
	* @see #getCurrentFolder
	*/
	public void copyPersistentTextDocument( String sourceNameOrId, String targetName, Configuration configuration )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Unlocks the specified document.
	* @param nameOrId the document name or absolute name
	* @throws IllegalArgumentException if the name is invalid
	* @throws JobNotInProgressException if the job is not active
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @see #setCurrentFolder
	* @see #getCurrentFolder
	*/
	public void unlockPersistentTextDocument( String nameOrId )
		throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
		MTextInstanceClosedException;

	/**
	* Prints the specified document.
	* @param document a text document
	* @param destinationNameOrId the name or id of the print destination
	* @param configuration the configuration
	* @throws DocumentClosedException if the document provided as parameter is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration type is invalid
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void printDocument(
		TextDocument document, String destinationNameOrId, Configuration configuration )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Prints the specified document.
	* @param document a text document
	* @param destinationNameOrId the name or id of the destination
	* @param configuration specified by the user
	* @param printResult after printing, information about the print result can be requested from the
	* specified PrintResult instance.
	* @throws InvalidResultTypeException if the result type is invalid
	* @throws ResultReusedException if the result has already been used
	* @throws DocumentClosedException if the document provided as parameter is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration type is invalid
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void printDocument(
		TextDocument document, String destinationNameOrId, Configuration configuration, PrintResult printResult )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException, InvalidResultTypeException,
		ResultReusedException;

	/**
	* Validates the specified document.
	* @param document a text document
	* @param configuration specified by the user
	* @param printResult after printing, information about the print result can be requested from the
	* specified PrintResult instance.
	* @param validationResult the ValidationResult to write the information to
	* @throws InvalidResultTypeException if the result type is invalid
	* @throws ResultReusedException if a result has already been used
	* @throws DocumentClosedException if the document provided as parameter is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration type is invalid
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void validateDocument(
		TextDocument document, Configuration configuration, PrintResult printResult,
		ValidationResult validationResult )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException, InvalidResultTypeException,
		ResultReusedException;

	/**
	* Prints the document to a transportable print format.
	* @param document the document to be printed
	* @param configuration configuration the configuration
	* @return the document in a print format
	* @throws DocumentClosedException if the document is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentTransportedException if the document has been transported
	*/
	public TransportablePrintFormat printDocumentToTransportableFormat(
		TextDocument document, Configuration configuration )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Resolves the models of the specified document.
	* @param document the document to resolve the models for
	* @param configuration the configuration
	* @throws DocumentClosedException if the document is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void resolveDocumentModels(
		TextDocument document, Configuration configuration )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Exports a document in the specified export format to the specified output stream.
	* @param document the document to export
	* @param exportFormatName the name of the export format
	* @param outputStream the output stream
	* @param configuration the configuration
	* @throws DocumentClosedException if the document is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void exportDocument( Document document, String exportFormatName, OutputStream outputStream,
		Configuration configuration )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Exports a document in the specified export format to the specified output stream.
	* @param document the document to export
	* @param exportFormatNameOrId the name or id of the export format
	* @param outputStream the output stream
	* @param configuration the configuration
	* @param exportResult used to provide additional information about the export
	* @throws DocumentClosedException if the document is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void exportDocument( Document document, String exportFormatNameOrId, OutputStream outputStream,
		Configuration configuration, ExportResult exportResult )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Imports a persistent text document from the input stream.
	* @param inputStream the input stream to be imported
	* @param configuration the configuration
	* @return document the document
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentImportException if an error during the import occurs
	*/
	public PersistentTextDocument importDocument(
		InputStream inputStream, Configuration configuration )
		throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentImportException;

	/**
	* Imports a persistent text document from the input stream in the format given; the configuration's
	* document name names it.
	* @param inputStream the input stream to be imported
	* @param importType the MIME type of the stream (e.g. application/mtxz); null takes the configuration's
	* @param configuration the configuration
	* @return the document
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentImportException if an error during the import occurs
	*/
	public PersistentTextDocument importDocument(
		InputStream inputStream, String importType, Configuration configuration )
		throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException,
		DocumentImportException;

	/**
	* Executes all models assigned to the document.
	* @param document the document to execute the models for
	* @param configuration the configuration
	* @throws DocumentClosedException if the document is closed
	* @throws JobTerminatedException if this is called for a terminated job
	* @throws MTextInstanceClosedException if the created job was created by a closed instance
	* @throws InvalidConfigurationTypeException if the configuration is of an invalid type
	* @throws DocumentTransportedException if the document has been transported
	*/
	public void executeDocumentModels(
		TextDocument document, Configuration configuration )
		throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException,
		InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	* Opens the specified MOMS mfd document.
	* @param documentId the document id
	* @param configuration the configuration
	* @return document the document
	* @throws IllegalArgumentException if the document id is invalid
	*/
	public MomsMfdDocument openMomsMfdDocument( Long documentId, Configuration configuration )
		throws IllegalArgumentException;

	/**
	* Gets the job's state.
	* @return the state
	*/
	public JobState getState();
}
