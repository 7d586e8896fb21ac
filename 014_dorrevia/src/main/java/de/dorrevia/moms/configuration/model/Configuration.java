/*
 * Gathers the whole loaded configuration tree: normal and instant stacks, stack groups, splitter,
 * parameters, preview and printing settings, mail, FTP, SFTP and Kafka server entries with their
 * users, authentications, document processors, online erasers and further lists. Getters hand out
 * the stored list objects themselves, so a caller that adds to a returned list changes this
 * configuration, while setters replace the whole list reference. The name lookups scan their list
 * case-insensitively and return the first match or null. Most list fields start as empty lists,
 * but mime type mappings and possible value lists start null.
 */
package de.dorrevia.moms.configuration.model;

import de.dorrevia.moms.configuration.model.printer.PrintingParameters;
import de.dorrevia.moms.configuration.model.splitter.Splitter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.InstantStack;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueList;
import de.dorrevia.moms.configuration.model.upload.provider.Authentication;
import de.dorrevia.moms.configuration.model.upload.provider.FTPServerUser;
import de.dorrevia.moms.configuration.model.upload.provider.FtpServer;
import de.dorrevia.moms.configuration.model.upload.provider.SFTPServer;
import de.dorrevia.moms.configuration.model.upload.provider.SFTPServerUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<Stack> stacks = new ArrayList<Stack>();
	private List<InstantStack> instantStacks = new ArrayList<InstantStack>();
	private List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations = new ArrayList<CommonStackExtensionConfiguration>();
	/**
	 * No splitter exists until setSplitter is called, so getSplitter can return null.
	 */
	private Splitter splitter = null;
	private List<Parameter> parameters = new ArrayList<Parameter>();
	private List<PreviewFormat> previewFormats = new ArrayList<PreviewFormat>();
	/**
	 * Printing parameters start as a fresh object rather than null, so callers can read them
	 * before any setter runs.
	 */
	private PrintingParameters printingParameters = new PrintingParameters();
	private List<StackGroup> stackGroups = new ArrayList<StackGroup>();
	/**
	 * Both folder names start empty rather than null. Only the collect root name is trimmed when
	 * read, so surrounding spaces in the temporary name are kept.
	 */
	private String collectRootFolderName = "";
	private String tempCollectRootFolderName = "";
	private List<DocumentProcessorConfiguration> documentProcessorConfigurations = new ArrayList<DocumentProcessorConfiguration>();
	private List<OnlineEraser> onlineErasers = new ArrayList<OnlineEraser>();
	private List<SplitDocumentStatus> splitDocumentStates = new ArrayList<SplitDocumentStatus> ();
	/**
	 * Default timestamp pattern: two-digit day, month, four-digit year, then 24-hour hours,
	 * minutes and seconds, separated by dots and colons.
	 */
	private String timestampFormat = "dd.MM.yyyy HH:mm:ss";
	private List<DateParsePattern> dateParsePatterns = new ArrayList<DateParsePattern>();
	private List<MailServer> mailServers = new ArrayList<MailServer>();
	private List<FtpServer> ftpServers = new ArrayList<FtpServer>();
	private List<FTPServerUser> ftpServerUsers = new ArrayList<FTPServerUser>();
	private List<SFTPServer> sftpServers = new ArrayList<SFTPServer>();
	private List<SFTPServerUser> sftpServerUsers = new ArrayList<SFTPServerUser>();
	private List<Authentication> authentications = new ArrayList<Authentication>();
	private List <MailServerUser> mailServerUsers = new ArrayList<MailServerUser>();
	private List<PersistentParameter> stackRunParameters = new ArrayList<PersistentParameter>();
	private List<PersistentParameter> collectFileParameters = new ArrayList<PersistentParameter>();
	/**
	 * A plain boolean, so it is false until set; it has both an is-style and a get-style reader.
	 */
	private boolean getEnclosuresFromMdo;
	private List<ExtensionPack> extensionPacks = new ArrayList<ExtensionPack>();
	/**
	 * Unlike the lists above, these two have no initializer and are null until their setters run.
	 */
	private List<MimeTypeMapping> mimeTypeMappings;
	private List<PossibleValueList> possibleValueLists;
	private List<KafkaServer> kafkaServers = new ArrayList<KafkaServer>();

	public List<DocumentProcessorConfiguration> getDocumentProcessorConfigurations()
	{
		return (documentProcessorConfigurations);
	}

	public void setDocumentProcessorConfigurations(List<DocumentProcessorConfiguration> documentProcessorConfigurations)
	{
		this.documentProcessorConfigurations = documentProcessorConfigurations;
	}

	/**
	 * There are two setStacks overloads. A caller passing an ArrayList gets the more specific
	 * overload below and any other List gets this one; both store the reference as given.
	 */
	public void setStacks(List<Stack> stacks)
	{
		this.stacks = stacks;
	}

	public List<Authentication> getAuthentications()
	{
		return (authentications);
	}

	public void setAuthentication(List<Authentication> authentications)
	{
		this.authentications = authentications;
	}

	public List<SFTPServer> getSftpServers()
	{
		return (sftpServers);
	}

	public void setSftpServers(List<SFTPServer> sftpServers)
	{
		this.sftpServers = sftpServers;
	}

	public List<SFTPServerUser> getSftpServerUsers()
	{
		return (sftpServerUsers);
	}

	public void setSftpServerUsers(List<SFTPServerUser> sftpServerUsers)
	{
		this.sftpServerUsers = sftpServerUsers;
	}

	public List<FtpServer> getFtpServers()
	{
		return (this.ftpServers);
	}

	public void setFtpServers(List<FtpServer> ftpServer)
	{
		this.ftpServers = ftpServer;
	}

	public List<FTPServerUser> getFtpServerUsers()
	{
		return (this.ftpServerUsers);
	}

	public void setFtpServerUsers(List<FTPServerUser> ftpServerUsers)
	{
		this.ftpServerUsers = ftpServerUsers;
	}

	public List<Stack> getStacks()
	{
		return (stacks);
	}

	public void setStacks(ArrayList<Stack> stacks)
	{
		this.stacks = stacks;
	}

	public List<InstantStack> getInstantStacks()
	{
		return (instantStacks);
	}

	/**
	 * Replaces the list that getInstantStackByName scans; the reference is stored as given.
	 */
	public void setInstantStacks(ArrayList<InstantStack> stacks)
	{
		this.instantStacks = stacks;
	}

	/**
	 * Linear case-insensitive scan in list order. If stacks named "A" and "a" both exist, the one
	 * listed first is returned. Null comes back when nothing matches or stackName is null, since
	 * equalsIgnoreCase(null) is false.
	 */
	public Stack getStackByName(String stackName)
	{
		for (Stack stack : stacks)
			if (stack.getName().equalsIgnoreCase(stackName))
				return (stack);

		return (null);
	}

	public InstantStack getInstantStackByName(String stackName)
	{
		for (InstantStack stack : instantStacks)
			if (stack.getName().equalsIgnoreCase(stackName))
				return (stack);

		return (null);
	}

	/**
	 * Goes through getOnlineErasers rather than the field directly, with the same first-match,
	 * case-insensitive rule as the stack lookups.
	 */
	public OnlineEraser getOnlineEraserByName(String name)
	{
		for (OnlineEraser onlineEraser : getOnlineErasers())
			if (onlineEraser.getName().equalsIgnoreCase(name))
				return (onlineEraser);

		return (null);
	}

	public List<CommonStackExtensionConfiguration> getCommonStackExtensionConfigurations()
	{
		return (commonStackExtensionConfigurations);
	}

	public void setCommonStackExtensionConfigurations(
			ArrayList<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
	{
		this.commonStackExtensionConfigurations = commonStackExtensionConfigurations;
	}

	public Splitter getSplitter()
	{
		return (splitter);
	}

	public void setSplitter(Splitter splitter)
	{
		this.splitter = splitter;
	}

	public List<Parameter> getParameters()
	{
		return (parameters);
	}

	public void setParameters(List<Parameter> parameters)
	{
		this.parameters = parameters;
	}

	public void setPreviewFormats(List<PreviewFormat> previewFormats)
	{
		this.previewFormats = previewFormats;
	}

	public List<PreviewFormat> getPreviewFormats()
	{
		return (previewFormats);
	}

	/**
	 * Trimmed on every read, e.g. a stored "  collect " is returned as "collect", while the stored
	 * value keeps its spaces.
	 */
	public String getCollectRootFolderName()
	{
		return (collectRootFolderName.trim());
	}

	public void setCollectRootFolderName(String collectRootFolderName)
	{
		this.collectRootFolderName = collectRootFolderName;
	}

	public String getTempCollectRootFolderName()
	{
		return (tempCollectRootFolderName);
	}

	public void setTempCollectRootFolderName(String tempCollectRootFolderName)
	{
		this.tempCollectRootFolderName = tempCollectRootFolderName;
	}

	public List<OnlineEraser> getOnlineErasers()
	{
		return (onlineErasers);
	}

	public void setOnlineErasers(List<OnlineEraser> onlineErasers)
	{
		this.onlineErasers = onlineErasers;
	}

	public List<SplitDocumentStatus> getSplitDocumentStates()
	{
		return (splitDocumentStates);
	}

	public void setSplitDocumentStates(List<SplitDocumentStatus> splitDocumentStates)
	{
		this.splitDocumentStates = splitDocumentStates;
	}

	public void setPrintingParameters(PrintingParameters _printingParameters)
	{
		this.printingParameters = _printingParameters;
	}

	public PrintingParameters getPrintingParameters()
	{
		return (printingParameters);
	}

	public void setStackGroups(List<StackGroup> stackGroups)
	{
		this.stackGroups = stackGroups;
	}

	public List<StackGroup> getStackGroups()
	{
		return (stackGroups);
	}

	public String getTimestampFormat()
	{
		return (timestampFormat);
	}

	public void setTimestampFormat(String timestampFormat)
	{
		this.timestampFormat = timestampFormat;
	}

	public List<DateParsePattern> getDateParsePatterns()
	{
		return (dateParsePatterns);
	}

	public void setDateParsePatterns(List<DateParsePattern> dateParsePatterns)
	{
		this.dateParsePatterns = dateParsePatterns;
	}

	public List<MailServer> getMailServers()
	{
		return (mailServers);
	}

	public void setMailServers(List<MailServer> mailServers)
	{
		this.mailServers = mailServers;
	}

	public List<MailServerUser> getMailServerUsers()
	{
		return (mailServerUsers);
	}

	public void setMailServerUsers(List<MailServerUser> mailServerUsers)
	{
		this.mailServerUsers = mailServerUsers;
	}

	/**
	 * Returns true whatever was configured. setSplitSynchronously below ignores its argument, so
	 * writing false has no effect.
	 */
	public boolean isSplitSynchronously()
	{
		return (true);
	}
	
	// Always return true.
	public boolean getSplitSynchronously()
	{
		return (true);
	}

	public void setSplitSynchronously(boolean splitSynchronously)
	{
		//Do nothing
	}

	/**
	 * Stack run parameters and collect file parameters are separate lists of the same
	 * PersistentParameter type; each getter returns its own list.
	 */
	public List<PersistentParameter> getStackRunParameters()
	{
		return (stackRunParameters);
	}

	public void setStackRunParameters(List<PersistentParameter> stackRunParameters)
	{
		this.stackRunParameters = stackRunParameters;
	}

	public List<PersistentParameter> getCollectFileParameters()
	{
		return (collectFileParameters);
	}

	public void setCollectFileParameters(List<PersistentParameter> collectFileParameters)
	{
		this.collectFileParameters = collectFileParameters;
	}

	public boolean isGetEnclosuresFromMdo()
	{
		return (getEnclosuresFromMdo);
	}

	public boolean getGetEnclosuresFromMdo()
	{
		return (getEnclosuresFromMdo);
	}

	public void setGetEnclosuresFromMdo(boolean getEnclosuresFromMdo)
	{
		this.getEnclosuresFromMdo = getEnclosuresFromMdo;
	}

	public List<ExtensionPack> getExtensionPacks()
	{
		return (extensionPacks);
	}

	public void setExtensionPacks(List<ExtensionPack> extensionPacks)
	{
		this.extensionPacks = extensionPacks;
	}

	public List<MimeTypeMapping> getMimeTypeMappings()
	{
		return mimeTypeMappings;
	}

	public void setMimeTypeMappings(List<MimeTypeMapping> mimeTypeMappings)
	{
		this.mimeTypeMappings = mimeTypeMappings;
	}

	/**
	 * Returns null when setPossibleValueLists has not been called.
	 */
	public List<PossibleValueList> getPossibleValueLists()
	{
		return possibleValueLists;
	}

	public void setPossibleValueLists(List<PossibleValueList> possibleValuePacks)
	{
		this.possibleValueLists = possibleValuePacks;
	}

	public List<KafkaServer> getKafkaServers()
	{
		return (this.kafkaServers);
	}

	public void setKafkaServers(List<KafkaServer> kafkaServers)
	{
		this.kafkaServers = kafkaServers;
	}
}
