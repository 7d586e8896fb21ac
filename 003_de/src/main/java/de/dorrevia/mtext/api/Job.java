package de.dorrevia.mtext.api;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Job object grouping a series of MText actions together and defining the
 * transactional context (unit of work) for them.
 * 
 * <p>
 * Multiple jobs can be created for each mText interface object. Jobs allow
 * synchronized access to one specific thread within the target mText server and
 * are handling the communication with mText. Each job uses an own dedicated
 * thread within the target mText repository server.
 * 
 * <p>
 * A job starts with the {@link #begin()} method call and may be terminated, and
 * executes all document actions after calling {@link #execute()}.
 * 
 * <p>
 * A job is thread agnostic: its methods can be called multiple times from
 * different threads as long as they are not called in parallel (which may be
 * checked internally). A user-defined synchronization is required if multiple
 * threads on the javawrapper side want to access one job object at the same
 * time.
 * 
 * @see MTextRepository#begin(MText)
 * @see MTextRepository#begin()
 * @see MText#beginJob()
 */
public interface Job {

	/**
	 * Sets the name of the job that some messages can contain.
	 * 
	 * @param name
	 *            the new name of the job.
	 * 
	 * @throws JobInProgressException
	 *             if the job is already in progress.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws IllegalArgumentException
	 *             if the new name is <code>null</code>.
	 * 
	 * @see #getName()
	 */
	void setName(String name) throws JobInProgressException, JobTerminatedException, IllegalArgumentException;

	/**
	 * Returns the name of the job.
	 * 
	 * @return the job name.
	 * 
	 * @see #setName(String)
	 */
	String getName();

	/**
	 * Sets the configuration for this job.
	 * 
	 * @param configuration
	 *            the new configuration for this job.
	 * 
	 * @throws JobInProgressException
	 *             if the job is already in progress.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws IllegalArgumentException
	 *             if the configuration argument is <code>null</code>.
	 * 
	 * @see #getConfiguration()
	 * @see #begin()
	 */
	void setConfiguration(Configuration configuration) throws JobInProgressException, JobTerminatedException, IllegalArgumentException;

	/**
	 * Returns the configuration of this job.
	 * 
	 * @return the current configuration for this job or <code>null</code> if
	 *         none has been set already
	 * 
	 * @see #setConfiguration(Configuration)
	 */
	Configuration getConfiguration();

	/**
	 * Starts the job.
	 * 
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * @throws JobInProgressException
	 *             if job is already in progress.
	 * @throws JobTerminatedException
	 *             if job has been terminated already.
	 * 
	 * @see #execute()
	 */
	void begin() throws JobInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Executes all actions of the job in the mText repository. The current job
	 * is ends at this point and all changes are carried out.
	 * 
	 * @throws JobExecutionException
	 *             if an internal error (for example a validation in a document
	 *             model) causes the rollback of the job.
	 * @throws MTextCommunicationException
	 *             if an error occurs during the communication with the mText
	 *             repository. The job may have been executed successfully but
	 *             the confirmation of success to the client failed.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is closed.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * 
	 * @see #begin()
	 */
	void execute() throws JobExecutionException, JobTerminatedException, JobNotInProgressException,
			MTextInstanceClosedException, MTextCommunicationException;

	/**
	 * Closes or reverts a started job without committing or executing. All
	 * process actions will be cancelled.
	 * 
	 * <p>
	 * The behaviour depends on the
	 * {@link Configuration#MTEXT_JOB_EXECUTION_STRATEGY_ROLLBACK_ON_FAILURE job
	 * execution strategy} configuration.
	 * 
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is closed.
	 * 
	 * @see #begin()
	 * @see #execute()
	 */
	void abort() throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException;

	/**
	 * Returns the mText interface object that created this job.
	 * 
	 * @return the mText interface object.
	 * 
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 */
	MText getMText() throws MTextInstanceClosedException;

	/**
	 * Sets the current folder for this job.
	 * 
	 * <p>
	 * The current folder is used to assign documents to a specific folder during
	 * an update.
	 * 
	 * @param folder
	 *            the new current folder for this job or <code>null</code> if the
	 *            current folder should be reset.
	 * 
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * 
	 * @see #getCurrentFolder()
	 */
	void setCurrentFolder(Folder folder) throws JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Returns the current folder for this job.
	 * 
	 * @return the current folder or <code>null</code> if none has been set yet.
	 * 
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * 
	 * @see #setCurrentFolder(Folder)
	 */
	Folder getCurrentFolder() throws MTextInstanceClosedException;

	/**
	 * Creates a new persistent document in the root folder.
	 * 
	 * @param name
	 *            the name of the new document.
	 * @param configuration
	 *            the configuration to use or <code>null</code> to use the
	 *            standard configuration.
	 * 
	 * @return the newly created document.
	 * 
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	PersistentTextDocument createPersistentTextDocument(String name, Configuration configuration) throws JobTerminatedException,
			JobNotInProgressException, MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	 * Creates a new persistent document in a specified folder.
	 * 
	 * @param name
	 *            the name of the new document.
	 * @param folderName
	 *            the name of the folder to store the document. The folder must
	 *            exist.
	 * @param configuration
	 *            the configuration to use or <code>null</code> to use the
	 *            standard configuration.
	 * 
	 * @return the newly created document.
	 * 
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	PersistentTextDocument createPersistentTextDocument(String name, String folderName, Configuration configuration)
			throws JobTerminatedException, JobNotInProgressException, MTextInstanceClosedException,
			InvalidConfigurationTypeException;

	/**
	 * Creates a new temporary text document.
	 * 
	 * @param name
	 *            the name of the new temporary document.
	 * @param configuration
	 *            the configuration to use or <code>null</code> to use the
	 *            standard configuration.
	 * 
	 * @return the newly created temporary text document.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	TemporaryTextDocument createTemporaryTextDocument(String name, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException,
			InvalidConfigurationTypeException;

	/**
	 * Creates a new temporary text document in a specified folder.
	 * 
	 * @param name
	 *            the name of the new temporary document.
	 * @param folderName
	 *            the name of the folder to store the document. The folder must
	 *            exist.
	 * @param configuration
	 *            the configuration to use or <code>null</code> to use the
	 *            standard configuration.
	 * 
	 * @return the newly created temporary text document.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	TemporaryTextDocument createTemporaryTextDocument(String name, String folderName, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException,
			InvalidConfigurationTypeException;

	/**
	 * Opens an existing persistent text document of the stored document files.
	 * 
	 * @param name
	 *            the name of the document to open.
	 * @param accessMode
	 *            the access mode for the document to open.
	 * @param configuration
	 *            the configuration to use for the document or <code>null</code>
	 *            to use the standard configuration.
	 * 
	 * @return the document object.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	PersistentTextDocument openTextDocument(String name, DocumentAccessMode accessMode, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException,
			InvalidConfigurationTypeException;

	/**
	 * Opens an existing persistent text document of the stored document files.
	 * The document is identified by its unique id.
	 * 
	 * @param id
	 *            the unique id of the document to open.
	 * @param accessMode
	 *            the access mode for the document to open.
	 * @param configuration
	 *            the configuration to use for the document or <code>null</code>
	 *            to use the standard configuration.
	 * 
	 * @return the document object.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document id is less then or equal to 0.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for template documents.
	 */
	PersistentTextDocument openTextDocument(long id, DocumentAccessMode accessMode, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException,
			InvalidConfigurationTypeException;

	/**
	 * Returns information about a document with a unique id.
	 * 
	 * @param id
	 *            the unique id of the document.
	 * @param configuration
	 *            the configuration to use. If <b>null</b>, a default
	 *            configuration is instantiated.
	 * 
	 * @return information about the document or <b>null</b> if no document with
	 *         the id exists.
	 * 
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 */
	DocumentInformation getDocumentInformation(long id, Configuration configuration) throws JobNotInProgressException, JobTerminatedException,
			MTextInstanceClosedException;

	/**
	 * Deletes a persistent document from the mText repository.
	 * 
	 * @param id
	 *            the unique id of the document to delete.
	 * @param configuration
	 *            the configuration to use. If <b>null</b>, a default
	 *            configuration is instantiated.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document id is invalid.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * 
	 * @see #deletePersistentTextDocument(String,Configuration)
	 */
	void deletePersistentTextDocument(long id, Configuration configuration) throws IllegalArgumentException, JobNotInProgressException,
			JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Opens an existing model document of another service
	 * 
	 * @param name
	 *            the name of the document to open.
	 * @param configuration
	 *            the configuration to use to open the document or
	 *            <code>null</code> to use the standard configuration.
	 * 
	 * @return the document object.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * @throws InvalidConfigurationTypeException
	 *             is configuration is not for model documents.
	 */
	ModelDocument openModelDocument(String name, Configuration configuration) throws IllegalArgumentException,
			JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException;

	/**
	 * Assigns a document to the current folder of this job. Contained models
	 * are resolved within this job.
	 * 
	 * <p>
	 * If the document is a copy of an existing persistent document (instance of
	 * {@link PersistentTextDocument} after open with {@link DocumentAccessMode#COPY}),
	 * the original document will be locked during the assignment. This locking
	 * increases the risk of deadlocks, so the locks of all locked documents are
	 * released on {@link #abort()} immediately.
	 * 
	 * @param document
	 *            the document being assigned to the job.
	 * 
	 * @throws JobNotInProgressException
	 *             if the job is not in progress
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws JobNotTerminatedException
	 *             if the job is not yet terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * @throws IllegalArgumentException
	 *             if the document is <code>null</code>.
	 * @throws InvalidMTextInstanceException
	 *             if the document is for a different mtext instance.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported. A document is
	 *             transported between its creation ({@link #exportDocument(Document,String,OutputStream,Configuration)},
	 *             {@link #printDocumentToTransportableFormat(TextDocument,Configuration)}) or import (
	 *             {@link #openFromTransportableFormat(TransportableDocumentFormat,Configuration)})
	 *             until it is reused ( {@link #reuseTransportable(TransportableDocumentFormat)}).
	 * 
	 * @see #openTextDocument(String,DocumentAccessMode,Configuration)
	 * @see #openTextDocument(long,DocumentAccessMode,Configuration)
	 * @see #createPersistentTextDocument(String,String,Configuration)
	 */
	void assignDocument(Document document)
			throws DocumentClosedException, IllegalArgumentException, JobNotInProgressException, JobTerminatedException, JobNotTerminatedException,
			MTextInstanceClosedException, InvalidMTextInstanceException, DocumentTransportedException;

	/**
	 * Opens a new memory document based on the data in the transportable
	 * document file. The newly created memory document is not yet assigned to
	 * the mtext service, so it needs to be closed or reused before the mtext
	 * instance can be closed.
	 * 
	 * @param formatFile
	 *            the format file to open.
	 * @param configuration
	 *            the configuration or <b>null</b>. If <b>null</b>, a default
	 *            configuration is instantiated.
	 * 
	 * @return the newly created document.
	 * 
	 * @throws DocumentChangedException
	 *             if the document has been changed since its export.
	 * @throws IllegalArgumentException
	 *             if the transportable document is <b>null</b>.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job is already terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * 
	 * @see #exportDocument(Document,String,OutputStream,Configuration)
	 */
	Document openFromTransportableFormat(TransportableDocumentFormat formatFile, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException,
			DocumentChangedException;

	/**
	 * Reuses a document that is currently transported. This removes the
	 * transported state of the document and changes its state to created within
	 * this job.
	 * 
	 * @param format
	 *            the format file to reuse
	 * 
	 * @throws IllegalArgumentException
	 *             if the document is <b>null</b>.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * 
	 * @see #assignDocument(Document)
	 */
	void reuseTransportable(TransportableDocumentFormat format)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Deletes a persistent document from the mText repository.
	 * 
	 * @param name
	 *            the name of the document to delete
	 * @param configuration
	 *            the configuration to use for the document or <code>null</code>
	 *            to use the standard configuration.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * 
	 * @see #deletePersistentTextDocument(long,Configuration)
	 */
	void deletePersistentTextDocument(String name, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Renames a persistent document. If the document is currently open, the
	 * behavior depends on the mode parameter used to open the document.
	 * <ul>
	 * <li>With {@link DocumentAccessMode#READ_UPDATE} an
	 * {@link MTextCommunicationException} will be thrown if the document has
	 * been changed already in this job.
	 * <li>With {@link DocumentAccessMode#COPY} the document object will change
	 * its name on execute if the original document has not been changed
	 * externally in the mean time. You should not use this document object in
	 * further actions.
	 * <li>With {@link DocumentAccessMode#COPY_UPDATE} or
	 * {@link DocumentAccessMode#COPY_LOCK} the document object is switched to
	 * temporary and you can use it like a normal temporary document.
	 * </ul>
	 * 
	 * @param oldName
	 *            the old name of the document.
	 * @param newName
	 *            the new name of the document.
	 * @param configuration
	 *            the configuration or <b>null</b>. If <b>null</b>, a default
	 *            configuration is instantiated.
	 * 
	 * @throws IllegalArgumentException
	 *             if the old or the new name of the document is <b>null</b>.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 */
	void renamePersistentTextDocument(String oldName, String newName, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Creates a copy of an existing persistent document. If the source document
	 * is currently open, the behavior depends on the mode parameter used to
	 * open the document.
	 * <ul>
	 * <li>With {@link DocumentAccessMode#READ_UPDATE} an
	 * {@link MTextCommunicationException} will be thrown if the document has
	 * been changed already in this job.
	 * <li>With {@link DocumentAccessMode#COPY},
	 * {@link DocumentAccessMode#COPY_LOCK} and
	 * {@link DocumentAccessMode#COPY_UPDATE} the document copy contains the
	 * last version of the document in the repository.
	 * <li>With {@link DocumentAccessMode#IMPORT} the document contains the
	 * currently imported data. Changes to the document object are not copied.
	 * </ul>
	 * 
	 * @param sourceName
	 *            the name of the source document.
	 * @param targetName
	 *            the name of the target document.
	 * @param configuration
	 *            the configuration or <b>null</b>. If <b>null</b>, a default
	 *            configuration is instantiated.
	 * 
	 * @throws IllegalArgumentException
	 *             if the source or the target name is <b>null</b>.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job has been terminated already.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 */
	void copyPersistentTextDocument(String sourceName, String targetName, Configuration configuration)
			throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException, MTextInstanceClosedException;

	/**
	 * Unlocks a persistent document from the mText repository.
	 * 
	 * @param name
	 *            the name of the document to unlock.
	 * 
	 * @throws IllegalArgumentException
	 *             if the document name is <code>null</code>.
	 * @throws JobNotInProgressException
	 *             if the job is not in progress.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance has been closed.
	 * 
	 * @see #openTextDocument(String,DocumentAccessMode,Configuration)
	 */
	void unlockPersistentTextDocument(String name) throws IllegalArgumentException, JobNotInProgressException, JobTerminatedException,
			MTextInstanceClosedException;

	/**
	 * Prints a document to a printer or prints an email message to given email
	 * server configuration. The configuration must contain information for every
	 * printer or email server used during output.
	 * 
	 * <p>
	 * The configuration is used to configure subroutine calls and parameters.
	 * 
	 * @param document
	 *            the document to print.
	 * @param printerMode
	 *            the print mode to use. One of the constants defined in
	 *            {@link PrintMode} should be used, but other values can be
	 *            supported by the mtext interface adapter.
	 * @param configuration
	 *            the printer configuration object. If <code>null</code> a
	 *            configuration will be instantiated.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for print operations.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * 
	 * @see Document#createPrinterConfiguration(String)
	 * @see SystemPrinter#printToSystemPrinter(Document,SystemPrinter)
	 * @see #printDocument(TextDocument,String,Configuration,PrintResult)
	 */
	void printDocument(TextDocument document, String printerMode, Configuration configuration)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	 * Prints a document and returns additional result information. This
	 * information for example includes results of a match code or validation and
	 * can be used to examine and modify the document elements, models and sub documents.
	 * 
	 * <p>
	 * The configuration is used to configure subroutine calls and parameters.
	 * The result collects additional information.
	 * 
	 * <p>
	 * If the document is not transported, the resulting document can be
	 * converted to a memory document. If the input document is currently
	 * transported, it is reused automatically during this call.
	 * 
	 * <p>
	 * If there are match code models that are not targeted with the print mode
	 * and have {@link Configuration#MTEXT_MATCHCODE_RESULT_ON_CLOSE} set as
	 * value in given configuration, the match code result for these models is
	 * inserted into the model placeholders. This replacement is done
	 * independent from the document print result but to the end of the print
	 * process.
	 * 
	 * <p>
	 * Print results closed without being processed ({@link PrintResult#isClosed()}
	 * false) after a successful print call can be reused
	 * ({@link #printDocument(TextDocument,String,Configuration,PrintResult)}).
	 * When a print result is closed
	 * ({@link PrintResult#close(Configuration,JobExecutionStrategy,MTextException)}),
	 * the internal result is processed:
	 * <ul>
	 * <li>If the configuration contains {@link Configuration#MTEXT_MATCHCODE_RESULT_ON_CLOSE},
	 * the match code results are inserted into the matching model placeholders.</li>
	 * <li>If the print operation was successful and the document is an editable
	 * (instance of {@link TemporaryTextDocument},{@link PersistentTextDocument},
	 * {@link MemoryTextDocument}), {@link EditorDocument} or a print preview),
	 * the optimized document is resolved after the {@link PrintMode#NO_PRINT_WITH_TAGS}-Mode.
	 * </ul>
	 * 
	 * <p>
	 * Results that have been closed can no longer be reused for further print
	 * operations ({@link ResultReusedException}).
	 * 
	 * @param document
	 *            the document to print.
	 * @param printerMode
	 *            the print mode to use. One of the constants defined in
	 *            {@link PrintMode} should be used, but other values can be
	 *            supported by the mtext interface adapter.
	 * @param configuration
	 *            the printer configuration object. If <code>null</code> a
	 *            configuration will be instantiated.
	 * @param printResult
	 *            the result object.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for print operations.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * @throws InvalidResultTypeException
	 *             if the result is not for print operations.
	 * @throws ResultReusedException
	 *             if the result has been closed and can therefore no longer be reused.
	 * 
	 * @see Document#createPrinterConfiguration(String)
	 * @see Document#createPrintResult()
	 * @see SystemPrinter#printToSystemPrinter(Document,SystemPrinter)
	 * @see #printDocument(TextDocument,String,Configuration)
	 * @see #validateDocument(TextDocument,Configuration,PrintResult,ValidationResult)
	 */
	void printDocument(TextDocument document, String printerMode, Configuration configuration, PrintResult printResult)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException, InvalidResultTypeException, ResultReusedException;

	/**
	 * Validates a document with respect to its meta data.
	 * 
	 * <p>
	 * In contrast to the {@link PrintMode#VALIDATE} print mode there are more
	 * validations done within document models or in special validations that
	 * are executed within a validation target. The validation result object can
	 * be used for accessing additional information, for example about the
	 * validation state of document sub models.
	 * 
	 * @param document
	 *            the document to validate.
	 * @param configuration
	 *            the validation configuration object. If <code>null</code> a
	 *            configuration will be instantiated.
	 * @param result
	 *            the result object. If <code>null</code> no additional
	 *            result information is collected.
	 * @param printResult
	 *            the print result object. If <code>null</code> a new print
	 *            result instance is created and becomes closed after this
	 *            method.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mtext instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for validation operations.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * @throws InvalidResultTypeException
	 *             if the result is not for validation operations.
	 * @throws ResultReusedException
	 *             if the print result has been closed and can therefore no longer be reused.
	 * 
	 * @see Document#createValidateConfiguration()
	 * @see Document#createValidationResult()
	 * @see #printDocument(TextDocument,String,Configuration,PrintResult)
	 */
	void validateDocument(TextDocument document, Configuration configuration, PrintResult printResult, ValidationResult result)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException, InvalidResultTypeException, ResultReusedException;

	/**
	 * Prints a document to a persistent document file. The document output is
	 * limited to single document by the <code>Configuration</code> used.
	 * 
	 * <p>
	 * The name of the printed document is stored in the
	 * {@link TransportablePrintFormat#getPrintedDocumentName()} property and
	 * can be preset using {@link Configuration#setOutputDocumentName(String)}.
	 * 
	 * @param document
	 *            the document to print.
	 * @param configuration
	 *            the printer configuration; if <code>null</code> a
	 *            configuration will be instantiated.
	 * 
	 * @return the document file of the printed document.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for print operations.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * 
	 * @see Document#createPrinterConfiguration(String)
	 */
	TransportablePrintFormat printDocumentToTransportableFormat(TextDocument document, Configuration configuration)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	 * Resolves all document models (classic models, bean models, match code
	 * models) of a given text document. This method can be used if the data
	 * needs to be prepared before calling {@link #exportDocument(Document,String,OutputStream,Configuration)}.
	 * 
	 * <p>
	 * The configuration is used to configure queries and the subroutines loaded
	 * for resolving document models. The behavior depends also on the
	 * {@link Configuration#MTEXT_DOCUMENT_MODEL_NOT_FOUND_STRATEGY_KEY strategy},
	 * the mtext server uses when a model path is not found or loaded. If the
	 * strategy is set to {@link MTextConstants#NOT_FOUND_STRATEGY_THROW_EXCEPTION_VALUE},
	 * the first exception thrown for a specific path is collected and thrown at
	 * the end of the resolve step. Other paths are ignored and the result is
	 * undefined.
	 * 
	 * <p>
	 * If the document is currently transported, the document is reused
	 * automatically during this call.
	 * 
	 * @param document
	 *            the document.
	 * @param configuration
	 *            the configuration; if <code>null</code> a configuration will
	 *            be instantiated.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is of wrong type.
	 * 
	 * @see #assignDocument(Document)
	 */
	void resolveDocumentModels(TextDocument document, Configuration configuration)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	 * Exports a document into a given output stream. The configuration is used
	 * to configure optimization.
	 *
	 * <p>
	 * When an export fails, the stream may contain only partial information.
	 * But it will contain all information, if no exception is thrown. This
	 * method flushes and closes the stream <b>only</b> on success. If an error
	 * occurs, the stream is not closed, not flushed.
	 *
	 * <p>
	 * If the document is currently transported, it is reused automatically
	 * during this call. 
	 * 
	 * <p>
	 * This method supports exporting documents in supported native and import
	 * formats, as well as certain document instances that are normally not
	 * supported by import (such as {@link ModelDocument}). The character
	 * encoding used is determined by the target format and cannot be specified
	 * here.
	 * 
	 * @param document
	 *            the document to export. It does not have to be assigned to the
	 *            mtext repository.
	 * @param exportFormat
	 *            the export format.
	 * @param outStream
	 *            the output stream for the export.
	 * @param configuration
	 *            the configuration to use.
	 *  
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for export operations.
	 *             
	 * @see #assignDocument(Document)
	 */
	void exportDocument(Document document, String exportFormat, OutputStream outStream, Configuration configuration)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	 * Exports a document into a given output stream. The configuration is used
	 * to configure optimization.
	 *
	 * <p>
	 * When an export fails, the stream may contain only partial information.
	 * But it will contain all information, if no exception is thrown. This
	 * method flushes and closes the stream <b>only</b> on success. If an error
	 * occurs, the stream is not closed, not flushed.
	 *
	 * <p>
	 * If the document is currently transported, the document is reused
	 * automatically during this call. 
	 * 
	 * <p>
	 * This method supports exporting documents in supported native and import
	 * formats, as well as certain document instances that are normally not
	 * supported by import (such as {@link ModelDocument}). The character
	 * encoding used is determined by the target format and cannot be specified
	 * here. If the export fails, the result can be used to get information
	 * about the failure.
	 * 
	 * @param document
	 *            the document to export. It does not have to be assigned to the
	 *            mtext repository.
	 * @param exportFormat
	 *            the export format.
	 * @param outStream
	 *            the output stream for the export.
	 * @param configuration
	 *            the configuration to use.
	 * @param result
	 *            the result to use for result information.
	 * 
	 * @throws DocumentClosedException
	 *             if the document has already been closed.
	 * @throws DocumentTransportedException
	 *             if the document is currently transported.
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for export operations.
	 * 
	 * @see Document#createExportResult()
	 * @see #assignDocument(Document)
	 */
	void exportDocument(Document document, String exportFormat, OutputStream outStream, Configuration configuration, ExportResult result)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;

	/**
	 * Imports a document from a given input stream. The document import type
	 * must be configured in configuration used for this operation. The possible
	 * import types depend on the loaded interface adapters.
	 * 
	 * <p>
	 * The configuration is used to configure the import mechanism.
	 * {@link Configuration#MTEXT_IMPORT_DOCTYPE_KEY Document type}
	 * configuration must be set. During the import the configuration settings
	 * {@link Configuration#OBJECT_TYPE_BEAN_MODEL_KEY},
	 * {@link Configuration#MTEXT_IMPORT_COMMAND_TAGS_KEY},
	 * {@link Configuration#MTEXT_IMPORT_COMMAND_TOKENIZE_KEY},
	 * {@link Configuration#MTEXT_IMPORT_INLINE_IMAGES_KEY} and
	 * {@link Configuration#MTEXT_DOCUMENT_CREATE_BOOKMARKS_KEY} are used.
	 * 
	 * <p>
	 * All document specific configuration settings (contained in
	 * {@link MTextConstants#DOCUMENT_SEQ}) of the {@link Document#NODE_DOCUMENT}
	 * configuration section are imported and applied to the document.
	 * Configuration are not allowed in the {@link Document#NODE_DOCUMENT_CUSTOM}
	 * branch used for storing document information at an instance level.
	 *
	 * <p>
	 * When an import fails, this method throws an exception. The stream is not
	 * closed on failure. When the import finishes successfully, no exception is
	 * thrown and the stream is closed automatically.
	 *
	 * <p>
	 * If the {@link TransportableDocumentFormat#getChangedFlag() changed flag}
	 * of the transportable format structure is false, the document may not be
	 * imported.
	 * 
	 * @param input
	 *            the source input stream to import from.
	 * @param configuration
	 *            the configuration for the import.
	 * 
	 * @return the imported document.
	 * 
	 * @throws JobTerminatedException
	 *             if the job is terminated.
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed.
	 * @throws InvalidConfigurationTypeException
	 *             if configuration is not for this operation,
	 * @throws DocumentImportException
	 *             if an error occurs in the mtext interface adapter during
	 *             import.
	 */
	PersistentTextDocument importDocument(InputStream input, Configuration configuration)
			throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentImportException;

	/**
	 * Imports a document from a given input stream and stores it within the
	 * folder structure. If the document file path is given, the specified
	 * folder structure will be created.
	 * 
	 * <p>
	 * The configuration is used to configure the import mechanism.
	 * {@link Configuration#MTEXT_IMPORT_DOCTYPE_KEY Document type}
	 * configuration must be set. During the import the configuration settings
	 * {@link Configuration#OBJECT_TYPE_BEAN_MODEL_KEY},
	 * {@link Configuration#MTEXT_IMPORT_COMMAND_TAGS_KEY},
	 * {@link Configuration#MTEXT_IMPORT_COMMAND_TOKENIZE_KEY},
	 * {@link Configuration#MTEXT_IMPORT_INLINE_IMAGES_KEY} and
	 * {@link Configuration#MTEXT_DOCUMENT_CREATE_BOOKMARKS_KEY} are used.
	 * 
	 * <p>
	 * All document specific configuration settings (contained in
	 * {@link MTextConstants#DOCUMENT_SEQ}) of the {@link Document#NODE_DOCUMENT}
	 * configuration section are imported and applied to the document.
	 * Configuration are not allowed in the {@link Document#NODE_DOCUMENT_CUSTOM}
	 * branch used for storing document information at an instance level.
	 *
	 * <p>
	 * When an import fails, this method throws an exception. The stream is not
	 * closed on failure. When the import finishes successfully, no exception is
	 * thrown and the stream is closed automatically.
	 *
	 * <p>
	 * If the {@link TransportableDocumentFormat#getChangedFlag() changed flag}
	 * of the transportable format structure is false, the document may not be
	 * imported.
	 * 
	 * @param input
	 *            the source input stream to import from
	 * @param path
	 *            the path of the document to import. If <code>null</code> the
     *            document is created within the current working directory if it
     *            is not specified within the document.
     *            
     * @param configuration
     *            the configuration for the import
     * 
     * @return the imported document
     * 
     * @throws JobTerminatedException
     *             if the job is terminated
     * @throws MTextInstanceClosedException
     *             if the mText instance is already closed
     * @throws InvalidConfigurationTypeException
     *             if configuration is not for this operation
     * @throws DocumentImportException
     *             if an error occurs in the mtext interface adapter during
     *             import
     */
    PersistentTextDocument importDocument(InputStream input, String path, Configuration configuration)
            throws JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentImportException;

	/**
	 * Executes all {@link TextModel} document models of a given text document. A
	 * document model for a specific path must exist within the repository. The
	 * document is resolved only together with the repository.
	 * 
	 * <p>
	 * The configuration is used to configure queries and the subroutines loaded
	 * for resolving document models. If possible, the execution is done
	 * together with the repository open and resolve requests.
	 * 
	 * <p>
	 * Document models of other types that are found in the document are
	 * silently ignored.
	 * 
	 * <p>
	 * In order to use this method, the document must be open in this jobs. Open
	 * temporary and memory documents can be executed before they are export or
	 * printed, assigned to the file system or are assigned to the mtext
	 * repository.
	 * 
	 * <p>
	 * In order to execute models for documents that have been printed without
	 * optimization, for example documents with
	 * {@link PrintMode#NO_PRINT_WITH_TAGS}, this method executes all models
	 * that are found in the document and related documents.
	 * 
	 * @param document
	 *            the document for model execution in this job.
	 * @param configuration
	 *            the configuration.
	 *            
     * @throws DocumentClosedException
     *             if the document has already been closed
     * @throws DocumentTransportedException
	 *            if the document is currently transported. In this case this
     *             method has no effect
	 * @throws JobTerminatedException
	 *             if the job is terminated
	 * @throws MTextInstanceClosedException
	 *             if the mText instance is already closed
	 * @throws InvalidConfigurationTypeException
	 *             if the configuration is for the wrong operation
	 *             
     * @see #resolveDocumentModels(TextDocument,Configuration)
     */
	void executeDocumentModels(TextDocument document, Configuration configuration)
			throws DocumentClosedException, JobTerminatedException, MTextInstanceClosedException, InvalidConfigurationTypeException, DocumentTransportedException;
	
	/**
	 * Spezial Methode um ein MOMS Document zu öffnen: Eine OrderID wird
	 * mitgeschickt und zum Open des Model Documents verwendet.
	 * 
	 * @param orderID
	 *            die OrderID, für die der OKDesk geöffnet werden soll.
	 * @param configuration
	 *            das zu verwendende Configuration Objekt
	 * 
	 * @return ein MOMSDocument Objekt
	 * 
	 * @throws IllegalArgumentException
	 *             falls die OrderID nicht angegeben wurde
	 */
	MomsMfdDocument openMomsMfdDocument(Long orderID, Configuration configuration)
			throws IllegalArgumentException;

	/**
	 * Gets the current state of the {@link Job}. The state can be one of
	 * {@link JobState#CREATED}, {@link JobState#ACTIVE},
	 * {@link JobState#EXECUTING}, {@link JobState#TERMINATED}.
	 * 
	 * @return the state of the job before invoking any method.
	 * 
	 * @see #begin()
	 * @see #execute()
	 */
	JobState getState();
	
    /**
     * Returns the configuration factory for this job.
     * 
     * @return the configuration factory
     */
    ConfigurationFactory getConfigurationFactory();	

	/**
	 * State object representing the job state as returned by
	 * {@link #getState()}. The public static final constants are predefined;
	 * their values start with 1.
	 */
	public final static class JobState {
		/**
		 * Display label only; equals and hashCode ignore it.
		 */
		private final String name;
		/**
		 * Numeric state code. It is the only field used by equals and hashCode, so every state
		 * needs a distinct value.
		 */
		private final int value;

		/**
		 * The constructor is private, so the four constants below are the only JobState instances.
		 * That lets states be compared by value as well as by reference.
		 */
		private JobState(int stateValue, String stateName) {
			value = stateValue;
			name = stateName;
		}

		/**
		 * Two states are equal when their numeric codes match, whatever their display names. The
		 * instanceof test already rejects null, so the null check adds nothing to the result.
		 */
		public boolean equals(Object object) {
			if (object != null && object instanceof JobState) {
				if (((JobState) object).value == this.value) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the state code itself, which keeps hashCode consistent with equals. For example,
		 * ACTIVE hashes to 2 and TERMINATED to 4.
		 */
		public int hashCode() {
			return value;
		}

		/**
		 * Object.toString builds its suffix from the overridden hashCode, so the state code
		 * appears twice. ACTIVE renders as "de.dorrevia.mtext.api.Job$JobState@2( Job state:
		 * Active(2) )".
		 */
		public String toString() {
			return super.toString() + "( Job state: " + getDisplayName() + "("
					+ value + ") )";
		}

		/**
		 * Returns the label given at construction, for example "Executing".
		 */
		public String getDisplayName() {
			return name;
		}

		/**
		 * State codes start at 1 and follow the order in which getState lists the states. They are
		 * compile-time constants, so the state fields below see their values whatever the
		 * declaration order.
		 */
		private static final int CREATED_STATE = 1;
		private static final int ACTIVE_STATE = 2;
		private static final int EXECUTING_STATE = 3;
		private static final int TERMINATED_STATE = 4;

		/**
		 * State with code 1.
		 */
		public static final JobState CREATED = new JobState(CREATED_STATE,
				"Created");

		/**
		 * State with code 2.
		 */
		public static final JobState ACTIVE = new JobState(ACTIVE_STATE,
				"Active");

		/**
		 * State with code 3.
		 */
		public static final JobState EXECUTING = new JobState(EXECUTING_STATE,
				"Executing");

		/**
		 * State with code 4.
		 */
		public static final JobState TERMINATED = new JobState(TERMINATED_STATE,
				"Terminated");

	};

}
