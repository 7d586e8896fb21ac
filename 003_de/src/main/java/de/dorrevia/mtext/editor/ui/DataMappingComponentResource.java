/*
 * Registers the texts, icon paths, hints and actions used by the data mapping screens, on top of
 * those of AbstractWindowResource. Each public constant is a key whose string value equals its own
 * field name. install pairs every key with a suffix and a value in the given contents list:
 * "_icon" with a gif path under resource/, "_hint" with hint text, and an empty suffix with a
 * plain or parameterised message. Actions go through addAction instead. Changing a constant's
 * value changes the key its entries are registered under.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.List;

public class DataMappingComponentResource extends AbstractWindowResource {

   /**
    * Icon keys for templates marked or not marked as favourites; install maps them to
    * favourite_template.gif and nonfavourite_template.gif.
    */
   public static final String FAVOURITE_TEMPLATE_ICON = "FAVOURITE_TEMPLATE_ICON";
   public static final String NONFAVOURITE_TEMPLATE_ICON = "NONFAVOURITE_TEMPLATE_ICON";

   /**
    * A text key, not an icon key: it is registered with an empty suffix and the label "Favourite
    * Templates".
    */
   public static final String FAVOURITE_FOLDER_NAME = "FavouriteFolderName";
   
   /**
    * Action keys, the only ones registered through addAction, each with label text that contains
    * an ampersand.
    */
   public static final String ADD_TO_FAVOURITES_ACTION = "AddToFavourites";
   public static final String REMOVE_FROM_FAVOURITES_ACTION = "RemoveFromFavourites";
   public static final String TOGGLE_NODE_NAMES_ACTION = "ToggleNodeNames";

   /**
    * Folder icons come in opened and closed pairs for plain, favourite and root folders, and each
    * of the six gets its own gif in install.
    */
   public static final String CLOSED_FOLDER_ICON = "CLOSED_FOLDER_ICON";
   public static final String OPENED_FOLDER_ICON = "OPENED_FOLDER_ICON";

   public static final String CLOSED_FAVOURITE_FOLDER_ICON = "CLOSED_FAVOURITE_FOLDER_ICON";
   public static final String OPENED_FAVOURITE_FOLDER_ICON = "OPENED_FAVOURITE_FOLDER_ICON";

   public static final String CLOSED_ROOT_FOLDER_ICON = "CLOSED_ROOT_FOLDER_ICON";
   public static final String OPENED_ROOT_FOLDER_ICON = "OPENED_ROOT_FOLDER_ICON";

   public static final String DATABINDING_ICON = "DATABINDING_ICON";
   public static final String TEMPLATE_ICON = "TEMPLATE_ICON";

   /**
    * Each filter key is registered twice in install, once with "_icon" and once with "_hint", so
    * one constant yields both an image and a hint text.
    */
   public static final String TEMPLATE_FILTER = "TEMPLATE_FILTER";
   public static final String DATABINDING_FILTER = "DATABINDING_FILTER";
   public static final String PROJECT_FILTER = "PROJECT_FILTER";

   /**
    * Text keys from here down are registered with an empty suffix, and their values keep the
    * mixed-case names as they stand.
    */
   public static final String ApplicationSelectionPanel_titleApplications = "ApplicationSelectionPanel_titleApplications";

   public static final String DataMappingUI_appTitle = "DataMappingUI_appTitle";
   /**
    * Its message holds one {0} placeholder, as does the message for DataMappingUI_emptyParameter.
    */
   public static final String DataMappingUI_emptyDatasource = "DataMappingUI_emptyDatasource";
   public static final String DataMappingUI_emptyParameter = "DataMappingUI_emptyParameter";
   public static final String DataMappingUI_errorTitle = "DataMappingUI_errorTitle";
   public static final String DataMappingUI_informationTitle = "DataMappingUI_informationTitle";
   public static final String DataMappingUI_mustInputData = "DataMappingUI_mustInputData";
   public static final String DataMappingUI_mustSelectApplication = "DataMappingUI_mustSelectApplication";
   public static final String DataMappingUI_mustSelectFolder = "DataMappingUI_mustSelectFolder";

   public static final String DataSelectionPanel_titleDatasources = "DataSelectionPanel_titleDatasources";
   public static final String DataSelectionPanel_titleOpenDatasourceFile = "DataSelectionPanel_titleOpenDatasourceFile";
   public static final String DataSelectionPanel_titleParameters = "DataSelectionPanel_titleParameters";
   /**
    * It sits among the DataSelectionPanel keys but carries the DataMappingUI prefix; its message
    * takes two placeholders, {0} and {1}.
    */
   public static final String DataMappingUI_errorReadingSource = "DataMappingUI_errorReadingSource";

   public static final String FolderSelectionPanel_titleFolders = "FolderSelectionPanel_titleFolders";

   public static final String TemplateTree_titleApplications = "TemplateTree_titleApplications";
   public static final String TemplateTree_titleFilter = "TemplateTree_titleFilter";
   public static final String TemplateTable_columnTemplateCaption = "TemplateTable_columnTemplateCaption";
   public static final String TemplateTable_columnDescriptionCaption = "TemplateTable_columnDescriptionCaption";

	/**
	 * The keys below are plain text keys too; the messages for ERROR_READING_DATABINDING and
	 * RESOURCE_NOT_FOUND quote a {0} placeholder.
	 */
	public static final String ERROR_READING_DATABINDING = "ERROR_READING_DATABINDING";

	public static final String USE_APPLICATION_FILTER = "USE_APPLICATION_FILTER";
	
	public static final String RESOURCE_NOT_FOUND = "RESOURCE_NOT_FOUND";

	/**
	 * Registered with the text "* No Value *".
	 */
	public static final String ANONYMOUS_FOLDER_INDICATOR = "ANONYMOUS_FOLDER_INDICATOR";
   
   

   @Override
   void install(List contents) {
      // Runs first, so the inherited entries precede these in contents.
      super.install(contents);

      add(contents,FAVOURITE_TEMPLATE_ICON, "_icon", "resource/favourite_template.gif");
      add(contents,NONFAVOURITE_TEMPLATE_ICON, "_icon", "resource/nonfavourite_template.gif");

      add(contents,OPENED_FOLDER_ICON, "_icon", "resource/folderopened.gif");
      add(contents,CLOSED_FOLDER_ICON, "_icon", "resource/folderclosed.gif");

      add(contents,OPENED_FAVOURITE_FOLDER_ICON, "_icon", "resource/favfolderopened.gif");
      add(contents,CLOSED_FAVOURITE_FOLDER_ICON, "_icon", "resource/favfolderclosed.gif");

      add(contents,OPENED_ROOT_FOLDER_ICON, "_icon", "resource/rootopened.gif");
      add(contents,CLOSED_ROOT_FOLDER_ICON, "_icon", "resource/rootclosed.gif");

      add(contents,DATABINDING_ICON, "_icon", "resource/databinding.gif");
      add(contents,TEMPLATE_ICON, "_icon", "resource/template.gif");

      // These are the same three keys as in the hint block below, and the suffix keeps the two
      // entries for one key apart: PROJECT_FILTER gets project_filter.gif under "_icon" and "Hide
      // Empty Projects" under "_hint".
      add(contents,PROJECT_FILTER, "_icon", "resource/project_filter.gif");
      add(contents,TEMPLATE_FILTER, "_icon", "resource/template_filter.gif");
      add(contents,DATABINDING_FILTER, "_icon", "resource/databinding_filter.gif");

      add(contents,PROJECT_FILTER, "_hint", "Hide Empty Projects");
      add(contents,TEMPLATE_FILTER, "_hint", "Hide Document Templates");
      add(contents,DATABINDING_FILTER, "_hint", "Hide Data Binding Templates");

      // An empty suffix marks plain text entries, which make up the rest of the add calls.
      add(contents,ApplicationSelectionPanel_titleApplications, "", "Select an application or template");

      add(contents,DataMappingUI_appTitle, "", "New document");
      // Placeholders such as {0} stay literal in the stored text.
      add(contents,DataMappingUI_emptyDatasource, "", "Datasource {0} is not specified.");
      add(contents,DataMappingUI_emptyParameter, "", "Parameter {0} is not specified.");
      add(contents,DataMappingUI_errorTitle, "", "Error");
      add(contents,DataMappingUI_informationTitle, "", "Information");
      add(contents,DataMappingUI_mustInputData, "", "Invalid or missing datasources or parameters.");
      add(contents,DataMappingUI_mustSelectApplication, "", "Please select an application");
      add(contents,DataMappingUI_mustSelectFolder, "", "Please select a folder");

      add(contents,DataSelectionPanel_titleDatasources, "", "Data sources");
      add(contents,DataSelectionPanel_titleOpenDatasourceFile, "", "Select a data source");
      add(contents,DataSelectionPanel_titleParameters, "", "Parameters");

      add(contents,FolderSelectionPanel_titleFolders, "", "Select destination folder");

      add(contents,TemplateTree_titleApplications, "", "Select a Template");
      // The ampersand is part of the stored text, as in the action labels below.
      add(contents,TemplateTree_titleFilter, "", "&Filter");

      add(contents,TemplateTable_columnTemplateCaption, "", "Template");
      add(contents,TemplateTable_columnDescriptionCaption, "", "Description");

      add(contents,ERROR_READING_DATABINDING, "", "Error reading template \"{0}\"");
      add(contents,USE_APPLICATION_FILTER, "", "Filter templates using &application data");
      add(contents,RESOURCE_NOT_FOUND, "", "Document could not be created. Resource \"{0}\" does not exist.");      
      // Takes two arguments: {0} inside quotes, then {1} after the sentence.
      add(contents,DataMappingUI_errorReadingSource, "", "Could not load data from \"{0}\". {1}");      
      add(contents,ANONYMOUS_FOLDER_INDICATOR, "", "* No Value *");      
      add(contents,FAVOURITE_FOLDER_NAME, "", "Favourite Templates");
      
      // Each action is added with a label, an empty string and null.
      addAction(contents, TOGGLE_NODE_NAMES_ACTION, "&Show node names", "", null);
      addAction(contents, ADD_TO_FAVOURITES_ACTION, "&Add to favourites", "", null);
      addAction(contents, REMOVE_FROM_FAVOURITES_ACTION, "&Remove from favourites", "", null);
   }
}
