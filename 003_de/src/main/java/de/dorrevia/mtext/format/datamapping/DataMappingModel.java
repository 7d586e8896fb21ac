package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one data mapping: its rules, its parameters by name, its namespace prefixes and the models
 * it references by name. importReferencedModelRules copies the rules and parameters of a
 * referenced model into this one.
 */
public class DataMappingModel
{
   /**
    * Only loadSubmapping uses this loader, and it hands the rule straight to it.
    */
   private DataMappingLoader mLoader;

   /**
    * Der Dateiname des Datenmodells.
    */
   private String mDataModelFilename;

   /**
    * Optionaler Pfad innerhalb des Datenmodells.
    * 
    * <p>Wird beim Setzen eines anderen Datenmodell-Dateinamens zurückgesetzt.</p>
    */
   private String mDataModelPath;

   /**
    * Der optionale Pfad. 
    */
   private String mSourceRootXPath;

   /**
    * Die Parameter, d. h. die Parameter, die benötigt werden, wenn man
    * auf das Datenmodell zugreift.
    *
    * <p>Die Parameter werden als Map gehalten, um den direkten Zugriff
    * auf Parameter zu vereinfachen. Wegen der Map muss ein Parameter
    * <b>immer</b> mit seinem Namen zugegriffen werden, welcher mit {@link DataMappingParameter#getName()}
    * ermittelt werden kann.
    * </p>
    */
   private Map<String, DataMappingParameter> mParamMap;
   
   private DataMappingRules mRules; 
   /**
    * Maps a prefix to a namespace URI. getNamespaces returns this map itself, so callers fill it
    * directly.
    */
   private final Map<String, String> mNamespaces;

   /**
    * Referenzierte DataMappingModel.
    * 
    * <p>Es wird die Map:Name->Model verwendet, da es zum Zugriff über 
    * den Namen auf DataMappingModel geht.</p>
    */
   private Map<String, DataMappingModel> mReferencedModelMap;
   
   /**
    * Stays true until a loader or caller sets it.
    */
   private boolean mAlwaysAddJsonRootElement;

   /**
    * Konstruktor.
    * 
    * @param loader Loader, über den Submappings geladen werden
    */
   public DataMappingModel(DataMappingLoader loader)
   {
      mLoader = loader;
      mParamMap = new HashMap<String, DataMappingParameter>();
      mRules = new DataMappingRules(this);
      mNamespaces = new HashMap<String, String>();
      mReferencedModelMap = new HashMap<String, DataMappingModel>();
      mAlwaysAddJsonRootElement = true;
   }

   public String getDataModelFilename()
   {
      return mDataModelFilename;
   }

   public DataMappingRules getRules()
   {
      return mRules;
   }

   public void setDataModelFilename(String dataModelFilename)
   {
      // The path is cleared only when the name actually changes, so setting the same name again
      // keeps the path.
      if (mDataModelFilename == null || !mDataModelFilename.equals(dataModelFilename))
      {
         mDataModelFilename = dataModelFilename;
         mDataModelPath = null; // Pfad zurücksetzen, da zu neuem Model nicht mehr gültig
      }
   }

   public List<String> getParamNames()
   {
      // Returns a copy in HashMap order, not insertion order. Changing the list does not change
      // the model.
      return new ArrayList<String>(mParamMap.keySet());
   }

   public boolean containsParam(String name)
   {
      return mParamMap.containsKey(name);
   }

   public DataMappingParameter getParam(String name)
   {
      return mParamMap.get(name);
   }

   /**
    * The first parameter with a given name wins. A duplicate is rejected and the stored one is
    * kept.
    */
   public boolean addParam(DataMappingParameter param)
   {
      String name = param.getName();
      if (containsParam(name))
         return false;
      mParamMap.put(name, param);
      return true;
   }

   /**
    * <p>Verhindert das Löschen von Parameter, die von referenzierten Regeln herstammen.</p>
    * 
    * @param name Name des Parameters
    * @return true Wenn Parameter gelöscht, false wenn nicht vorhanden oder von referenzierter Regel
    */
   public boolean removeParam(String name)
   {
      if (!containsParam(name))
         return false;
      // Parameter von referenzierter Regel dürfen nicht gelöscht werden
      DataMappingParameter param = getParam(name);
      if (param.isReferencedRule())
         return false;
      DataMappingParameter parameter = mParamMap.remove(name);                                                          
      if (parameter != null)
         return true;
      else
         return false;
   }
   
   /**
    * Package-private counterpart of removeParam without the referenced-rule check, so it also
    * removes parameters copied from referenced models.
    */
   boolean _removeParam(String name) // Löscht auch Parameter von referenzierten Regeln
   {
      DataMappingParameter parameter = mParamMap.remove(name);
      if (parameter != null)
         return true;
      else
         return false;
   }
   
   public Map<String, String> getNamespaces()
   {
      return mNamespaces;
   }
   
   public String getDataModelPath()
   {
      return mDataModelPath;
   }

   public void setDataModelPath(String dataModelPath)
   {
      mDataModelPath = dataModelPath;
   }

   public String getSourceRootXPath()
   {
      return mSourceRootXPath;
   }

   /**
    * Null is ignored, so once set, the source root path cannot be cleared here. Returns true only
    * when the value changed.
    */
   public boolean setSourceRootXPath(String sourceRootXPath)
   {
      if (sourceRootXPath != null && !sourceRootXPath.equals(mSourceRootXPath))
      {
         mSourceRootXPath = sourceRootXPath;
         return true;
      }
      return false;
   }
   
   /**
    * A second model under the same name replaces the first.
    */
   void addReferencedModel(String name, DataMappingModel referencedModel)
   {
      mReferencedModelMap.put(name, referencedModel);
   }
   
   boolean containsReferencedModel(String name)
   {
      return mReferencedModelMap.containsKey(name);
   }
   
   public DataMappingModel getReferencedModel(String name)
   {
      return mReferencedModelMap.get(name);
   }

   /**
    * The referenced model must already be registered under name, or getReferencedModel yields null
    * and this throws NullPointerException. Rules are copied first, then parameters. Rules whose
    * node path is a single absolute step, such as "/kapitel", are skipped.
    */
   public void importReferencedModelRules(DataMappingRule parentRule, String name)
   {
      // 1. Regeln einfügen
      DataMappingModel referencedModel = getReferencedModel(name);
      DataMappingRules rules = referencedModel.getRules();     
      DataMappingRule[] currentRules = rules.toArray();
      for (DataMappingRule refRule : currentRules)
      {
         // 1.1 NodePath in referenzierender Regel (kann selbst auch mapRef sein)
         String parentPath = parentRule.getNodePath();
         // 1.2 NodePath (relativ - wird zu absolut (am Elternattribut))
         String refNodePath = refRule.getNodePath();
         /*
          * 1.3 NodePath (absolut in referenzierter DataMapping) darf nicht auf root, sonst gibt
          * es einen Pfad-Fehler/Konflikt
          */
         if (!isRootDataModelNodePath(refNodePath))
         {
            /*
             * 1.4 nodePath von DataMapping in parentRule + child von nodePath 
             */
            String nodePath = mergeNodePath(parentPath, refNodePath);
            /*
             * 1.5 xpath
             * Achtung: bei kopierten DataMappingRule darf kein / am Anfang stehen
             * (wg: Test auf Beginn mit /, in getNormalizedXPath()).
             */
            String xpath = refRule.getXPath();
            if (xpath.startsWith("/"))
               xpath = xpath.substring(1);
            // 1.6 copySubtree, preserveSpaces, submapping  
            boolean copySubtree = refRule.isCopySubtree();
            boolean preserveSpaces = refRule.isPreserveSpaces();
            String submappingRef = refRule.getSubmappingRef();
            // 1.7 SortCollection
            DataMappingRule.SortCollection sortCollection = refRule.getSortCollection();
            /*
             * 1.8 in model einfügen
             * 
             * Achtung: zum Einfügen mappingOwner und Elternregel
             * beachten
             */
            getRules().putRule(nodePath, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection, 
               name, parentRule, refRule);
         }
      }
      /*
       * 2. Parameter
       */
      List<String> paramNames = referencedModel.getParamNames();
      for (String paramName : paramNames)
      {
         // 2.1 Enthält schon?
         if (containsParam(paramName))
            continue;
         // 2.2 Parameter vom referenzierten Dokument holen
         DataMappingParameter param = referencedModel.getParam(paramName);
         DataMappingParameter newParam = null;
         // A parameter the referenced model had itself imported keeps its original owner, so after
         // nested imports the owner names the innermost model. All other parameters are owned by
         // name.
         if (param.isReferencedRule())
            newParam = new DataMappingParameter(paramName, param.getMappingOwner());
         else
            newParam = new DataMappingParameter(paramName, name);
         // 2.3 Parameter zum model hinzufügen
         addParam(newParam);
      }
   }
   
   /**
    * Neuen NodePath für kopierte referenzierte Regel bestimmen.
    * 
    * <p>Es wird der nodePath der Elternregel genommen und der nodePath der kopierten
    * Regel ohne dessen ersten Pfadteil als Kind hinzugefügt.</p>
    * 
    * <p>Bsp: Elternregel <br>
    * nodePath=scheibe/stammdaten/person<br>
    * Aus referenzierter Regel wird kopiert die Regel ...<br>
    * nodePath=kapitel/name<br>
    * <p>Dann ergibt sich in getRules().putRule(nodePath, ... für die kopierte Regel
    * der nodePath<br>
    * scheibe/stammdaten/person/name
    * </p>
    * 
    * @param parentPath Pfad der Elternregel
    * @param refPath Pfad kopierte Regel
    * @return Absoluter Pfad für kopierte Regel
    */
   private String mergeNodePath(String parentPath, String refPath)
   {
      // Example: parent "scheibe/stammdaten/person" with refPath "/kapitel/name" first gives
      // "kapitel/name", then "/name", so the result is "scheibe/stammdaten/person/name". A
      // one-step refPath without a slash, such as "kapitel", yields the parent path unchanged.
      String concatPath = refPath;
      if (concatPath.startsWith("/"))
         concatPath = concatPath.substring(1);
      int indexOf = concatPath.indexOf('/');
      if (indexOf > 0)
         concatPath = concatPath.substring(indexOf);
      else
         concatPath = "";
      // parentPath is expected without a trailing slash, because the suffix already begins with
      // one.
      String result = parentPath + concatPath;
      return result;
   }
   
   void loadSubmapping(DataMappingRule rule) throws ProviderException, IOException
   {
      mLoader.loadSubmapping(rule);
   }

   /**
    * Ist root-NodePath auf ersten Node einer Regel.
    * 
    * @param dataModelNodePath NodePath der ersten Regel
    * @return true Wenn root, false wenn nicht - also relativ
    */
   private boolean isRootDataModelNodePath(String dataModelNodePath)
   {
      // "/kapitel" counts as root, while "/kapitel/name" and "kapitel" do not. A null path throws
      // NullPointerException.
      if (dataModelNodePath.startsWith("/") && !dataModelNodePath.substring(1).contains("/"))
         return true;
      else
         return false;
   }

   public boolean isAlwaysAddJsonRootElement()
   {
      return mAlwaysAddJsonRootElement;
   }

   public void setAlwaysAddJsonRootElement(boolean alwaysAddJsonRootElement)
   {
      mAlwaysAddJsonRootElement = alwaysAddJsonRootElement;
   }
   
   public String getNamespaceURI(String namespacePrefix)
   {
      // Returns null for an unknown prefix.
      return getNamespaces().get(namespacePrefix);
   }
}
