/*
 * Carries a request to compare two document versions, each side held as a nested VersionData with
 * document name, folder id, document id, version id and creation date. Callers fill both sides
 * with setDocumentOld and setDocumentNew from DocumentVersion objects, and may copy a fixed date
 * and destination name from a print configuration via configure. writeToStreamParser sends base
 * task data, old version, new version, fixed date and destination in that order, and
 * readFromStreamParser reads the same order. Both versions must be set before writing, since
 * writing calls into each of them.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

/**
 * Transmits all needed informations for a diff
 */
public class TaskGetDocumentVersionDiffData extends MTextTaskData
{
	public static class VersionData
	{
		private final DocumentName mDocumentName;
		private final long mFolderId;
		private final long mDocument;
		private final long mVersion;
		private final Date mDate;

		public VersionData(DocumentName documentName, long folderIdOld, long documentOld, long versionOld, Date dateOld)
		{
			super();
			mDocumentName = documentName;
			mFolderId = folderIdOld;
			mDocument = documentOld;
			mVersion = versionOld;
			mDate = dateOld;

		}

		/**
		 * Reads the document id, the version id, the folder id, the folder path, the name and then
		 * the date. This order differs from the other constructor's parameters and must stay
		 * aligned with writeToStreamParser below.
		 */
		public VersionData(StreamParser parser) throws StreamParserException
		{
			mDocument = parser.readLongData();
			mVersion = parser.readLongData();
			mFolderId = parser.readLongData();
			String folder = parser.readStringData();
			String name = parser.readStringData();
			// The name arrives as a folder path plus a plain name, so it is rebuilt here with
			// FolderName.fromPath rather than read as one value.
			mDocumentName = new DocumentName(FolderName.fromPath(folder), name);
			mDate = (Date) parser.readObjectData();
		}

		/**
		 * Folder and name go out as two separate strings, matching the two readStringData calls in
		 * the stream constructor.
		 */
		public void writeToStreamParser(StreamParser parser) throws StreamParserException {
			parser.writeLongData(getDocument());
			parser.writeLongData(getVersion());
			parser.writeLongData(mFolderId);
			parser.writeStringData(getFolder());
			parser.writeStringData(getName());
			parser.writeObjectData(getDate());
		}

		public DocumentName getDocumentName()
		{
			return mDocumentName;
		}

		public long getFolderId()
		{
			return mFolderId;
		}

		public long getDocument()
		{
			return mDocument;
		}

		public long getVersion()
		{
			return mVersion;
		}

		public Date getDate()
		{
			return mDate;
		}

		public String getFolder()
		{
			return mDocumentName.getFolder();
		}

		public String getName()
		{
			return mDocumentName.getName();
		}

		public FolderName getFolderName()
		{
			return mDocumentName.getFolderName();
		}
	}

	private VersionData mDocumentOld;

	private VersionData mDocumentNew;

	private Date mFixedDate;

	private String mDestination;

	/**
	 * Initializes a new instance
	 */
	public TaskGetDocumentVersionDiffData()
	{
		super(110);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId()
	{
		return 1052;
	}

	public VersionData getDocumentOld()
	{
		return mDocumentOld;
	}

	public VersionData getDocumentNew()
	{
		return mDocumentNew;
	}

	/**
	 * The document id and name come from the version's DocumentInformation. The version id and
	 * timestamp come from the DocumentVersion itself. The folder id is supplied by the caller.
	 */
	public void setDocumentOld(DocumentVersion document, long folderId)
	{
		DocumentInformation documentInformation = document.getDocumentInformation();
		mDocumentOld = new VersionData(DocumentName.fromPath(documentInformation.getQualifiedDocumentName()), folderId, documentInformation
				.getDocumentID(), document.getVersionId(), document.getCreationTimestamp());
	}

	public void setDocumentNew(DocumentVersion document, long folderId)
	{
		DocumentInformation documentInformation = document.getDocumentInformation();
		mDocumentNew = new VersionData(DocumentName.fromPath(documentInformation.getQualifiedDocumentName()), folderId, documentInformation
				.getDocumentID(), document.getVersionId(), document.getCreationTimestamp());
	}

	public Date getFixedDate()
	{
		return mFixedDate;
	}

	public String getDestination()
	{
		return mDestination;
	}

	/**
	 * With a null configuration the fixed date and destination stay unchanged, which is null on a
	 * fresh instance.
	 */
	public void configure(IPrintConfiguration config)
	{
		if (config != null)
		{
			mFixedDate = config.getFixedDate();
			mDestination = config.getMfdDestinationName();
		}
	}

	/**
	 * @param parser
	 *            stream parser to write attributes into
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		// The order must match readFromStreamParser: base data, old version, new version, fixed
		// date, destination.
		super.writeToStreamParser(parser);
		mDocumentOld.writeToStreamParser(parser);
		mDocumentNew.writeToStreamParser(parser);

		parser.writeObjectData(mFixedDate);

		parser.writeStringData(mDestination);
	}

	/**
	 * @param parser
	 *            stream parser to read from
	 * @see de.dorrevia.mtext.clientserver.MTextTaskData#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);

		// Old is read before new, mirroring the write order, so swapping these would swap the two
		// sides of the diff.
		mDocumentOld = new VersionData(parser);
		mDocumentNew = new VersionData(parser);

		mFixedDate = (Date) parser.readObjectData();

		mDestination = parser.readStringData();
	}
}
