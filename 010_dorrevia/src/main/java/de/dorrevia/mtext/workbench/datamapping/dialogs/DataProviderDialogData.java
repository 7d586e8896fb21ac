package de.dorrevia.mtext.workbench.datamapping.dialogs;

import de.dorrevia.mtext.util.StringUtilities;

/**
 * File name and path of a data model, with a text form "file : path".
 */
public class DataProviderDialogData
{

	private String mDataModelFile;
	
	private String mDataModelPath;
	
	
	/**
	 * Konstruktor des Dialogdata.
	 */
	public DataProviderDialogData()
	{
		// Defaults are empty strings, not null.
		this("", "");

	}
	
	/**
	 * Konstruktor des Dialogdata.
	 * @param dataModelFile Der Datamodelldateiname.
	 * @param dataModelPath Der Datamodelpfad.
	 */
	public DataProviderDialogData (String dataModelFile, String dataModelPath)
	{
		mDataModelFile = dataModelFile;
		mDataModelPath = dataModelPath;
		
	}
	
	/**
	 * Getter fuer Datamodell.
	 * @return Der Datamodelldateiname.
	 */
	public String getDataModelFile()
	{
		return mDataModelFile;

	}

	/**
	 * Setter fuer Datamodell.
	 * @param dataModelFile Der Datamodelldateiname.
	 */
	public void setDataModelFile(String dataModelFile)
	{
		mDataModelFile = dataModelFile;
	
	}

	/**
	 * Getter fuer Datamodelpfad.
	 * @return Der Datamodelpfad.
	 */
	public String getDataModelPath()
	{
		return mDataModelPath;

	}

	/**
	 * Setter fuer Datamodelpfad.
	 * @param dataModelPath Der Datamodelpfad.
	 */
	public void setDataModelPath(String dataModelPath)
	{
		mDataModelPath = dataModelPath;
	
	}
	
	/**
	 * Methode, die den DataProviderDialogData als Text repraesentiert.
	 * @return Der Text der DataProviderDialogData.
	 */
	public String toText()
	{
		// Without a file name the result is "", even if a path is set. For example "m" and "/A/B"
		// give "m : /A/B", and "m" with no path gives "m".
		String result;
		if (StringUtilities.isEmpty(mDataModelFile))
		{
			result = "";
		}
		else
		{
			result = mDataModelFile + (StringUtilities.isEmpty(mDataModelPath) ? "" : " : " + mDataModelPath);

		}

		return result;

	}

	/**
	 * Methode, die eine Zeichenkette in den DataProviderDialogData umwandelt.
	 * @param text Die Zeichenkette.
	 * @return Der erzeugte DataProviderDialogData.
	 */
	public static DataProviderDialogData valueOf(String text)
	{
		// Splits at the first colon and trims both parts, so "m : /A/B" gives file "m" and path
		// "/A/B". Without a colon the text is kept untrimmed and the path is null.
		if (StringUtilities.isEmpty(text))
		{
			return new DataProviderDialogData("", "");
		}
		
		int index = text.indexOf(':');
		
		String fileName;
		String path;

		if (index >= 0)
		{
			fileName = text.substring(0, index).trim();
			path = text.substring(index + 1).trim();

		}
		else 
		{
			fileName = text;
			path = null;
		}

		// The "" defaults are overwritten at once, so the path may end up null.
		DataProviderDialogData result = new DataProviderDialogData();
		result.setDataModelFile(fileName);
		result.setDataModelPath(path);
		
		return result;

	}
}
