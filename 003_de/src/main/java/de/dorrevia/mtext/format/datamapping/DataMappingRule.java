package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stellt eine Regel innerhalb des DataMappings da.
 * 
 * <p>Eine Regel beschreibt, wie bzw. welcher Wert am Ziel (Datenmodell) anzuwenden ist.</p>
 * 
 * <p>Eine Regel kann auf ein Submapping referenzieren. Die Regeln des Submappings werden
 * unterhalb der referenzierenden Regel in das DataMapping eingefügt. Solche referenzierten
 * Regeln haben einen mappingOwner und können nicht verändert werden.</p>
 */
public class DataMappingRule
{
   /**
    * Definiert verschiedene Möglichkeiten, um einen Wert zu sortieren.
    *
    */
   public static enum SortOrder
   {
      ASCENDING,
      DESCENDING;
      
      public String getLocalizedName()
      {
         String string = toString();
         // The message key is built from the constant name, e.g.
         // "DataMappingRule.SortOrder.ASCENDING". Renaming a constant therefore needs a matching
         // key.
         return Messages.getString("DataMappingRule.SortOrder." + string);
      }
   }
   
   /**
    * Legt den Datentyp fest, nachdem sortiert werden soll.
    *
    */
   public static enum DataType
   {
      TEXT("text"),
      NUMBER("number");
      
      private String mXmlText;
      
      private DataType(String xmlText)
      {
         mXmlText = xmlText;
      }
      
      public String getXmlText()
      {
         return mXmlText;
      }
      
      /**
       * Matches the exact, case-sensitive XML text. "number" gives NUMBER, while "Number", null or
       * any unknown value give defaultValue.
       */
      public static DataType valueOfXmlText(String xmlText, DataType defaultValue)
      {
         if (xmlText == null)
            return defaultValue;
         for (DataType dataType : values())
         {
            if (xmlText.equals(dataType.getXmlText()))
               return dataType;
         }
         return defaultValue;
      }
      
      public String getLocalizedName()
      {
         String string = toString();
         return Messages.getString("DataMappingRule.SortDataType." + string);
      }
   }
   
   /**
    * Legt die Sortier-Einstellungen fest.
    *
    */
   public static enum CaseOrder
   {
      /**
       * An empty XML value maps to DEFAULT through valueOfXmlText, whereas null returns the
       * caller's default.
       */
      DEFAULT(""),
      UPPER_FIRST("upper-first"),
      LOWER_FIRST("lower-first");
      
      private String mXmlText;

      private CaseOrder(String xmlText)
      {
         mXmlText = xmlText;
      }
      
      public String getXmlText()
      {
         return mXmlText;
      }
      
      public static CaseOrder valueOfXmlText(String xmlText, CaseOrder defaultValue)
      {
         if (xmlText == null)
            return defaultValue;
         for (CaseOrder caseOrder : values())
         {
            if (xmlText.equals(caseOrder.getXmlText()))
               return caseOrder;
         }
         return defaultValue;
      }
      
      public String getLocalizedName()
      {
         String string = toString();
         return Messages.getString("DataMappingRule.SortCaseOrder." + string);
      }
   }
   
   /**
    * Ein Sortierfeld. 
    */
   public static class Sort
   {
      /**
       * Enthält einen XPath-String um die Information aus dem Quelldokument zu ermitteln.
       */
      private String mSelect;
      
      /**
       * Speichert den Wert der Reihenfolge
       */
      private boolean mOrderAscending;
      
      /**
       * Speichert den Datentyp für die Sortierung des Inhalts:<br>
       * Text, Zahl
       */
      private DataType mDataType;

      /**
       * Speichert den Unterschiede in der Sortierung zwischen Groß- und Klein-Buchstaben
       */
      private CaseOrder mCaseOrder;
      
      /**
       * Kopierkonstruktor. Die Werte der übergebenen Sortierung werden übernommen.
       * 
       * @param sort ein Sortierobjekt von dem die Werte übernommen werden sollen
       */
      public Sort(Sort sort)
      {
         // Throws NullPointerException for a null sort. Copying the fields is enough for an
         // independent copy, since Strings and enum constants are immutable.
         this(sort.mSelect, sort.mOrderAscending, sort.mCaseOrder, sort.mDataType);
      }
      
      public Sort()
      {
         // A new field selects nothing yet and sorts ascending, as text, upper case first.
         this("", true, CaseOrder.UPPER_FIRST, DataType.TEXT);
      }
      
      /**
       * Note the argument order: caseOrder comes before dataType, unlike the field order.
       */
      public Sort(String select, boolean orderAscending, CaseOrder caseOrder, DataType dataType)
      {
         mSelect = select;
         mOrderAscending = orderAscending;
         mDataType = dataType;
         mCaseOrder = caseOrder;
      }
      
      public String getSelect()
      {
         return mSelect;
      }
      
      public void setSelect(String select)
      {
         mSelect = select;
      }
      
      public boolean isOrderAscending()
      {
         return mOrderAscending;
      }
      
      public SortOrder getOrder()
      {
         return mOrderAscending ? SortOrder.ASCENDING : SortOrder.DESCENDING;
      }

      public void setOrderAscending(boolean orderAscending)
      {
         mOrderAscending = orderAscending;
      }
      
      /**
       * Liefert einen String mit dem Sortierfeld:<br>
       * Auswahl-Pfad und Sortierung (aufsteigend bzw. absteigend)
       */
      @Override
      public String toString()
      {
         // Example: select "name" gives "name (" plus the localized order name plus ")". An empty
         // select gives just the bracketed order.
         return mSelect + " (" + getOrder().getLocalizedName() + ")";
      }
      
      public DataType getDataType()
      {
         return mDataType;
      }
      
      public void setCaseOrder(CaseOrder caseOrder)
      {
         this.mCaseOrder = caseOrder;
      }
      
      public CaseOrder getCaseOrder()
      {
         return mCaseOrder;
      }
      
      public void setDataType(DataType dataType)
      {
         mDataType = dataType;
      }
   }
      
   /**
    * Stellt die geordnete Reihe der Sortierfelder bereit.<br>
    * Das erste Feld besitzt die höchste Priorität bei der Sortierung, das letzte die 
    * niedrigste.
    */
   public static class SortCollection
   {
      /**
       * Sort does not override equals, so indexOf, remove(Sort), movePrev and moveNext find
       * entries by identity, not by equal values.
       */
      private List<Sort> mSortList = new ArrayList<Sort>();

      public static SortCollection emptySortCollection()
      {
         return new SortCollection();
      }
      
      public SortCollection()
      {
      }
      
      /**
       * Konstruktor.<br>
       * <p>Es wird eine Liste von Sort-Elementen erzeugt, die den Werten des übergebenen
       * Parameters entsprechen. Änderungen an den übergebenen Objekten haben keine Wirkung
       * auf die hier hinterlegten Werte.</p>
       * 
       * <p>Wird für sortCollection <code>null</code> übergeben, bleibt die neue Liste leer.
       * Ein <code>NullPointerException</code> wird in diesem Fall nicht geworfen.</p>
       * 
       * @param sortCollection ein Sortierfeld
       */
      public SortCollection(SortCollection sortCollection)
      {
         if (sortCollection != null)
         {
            int sizei = sortCollection.mSortList.size();
            for (int i = 0; i < sizei; ++i)
            {
               Sort sort = sortCollection.mSortList.get(i);
               mSortList.add(new Sort(sort));
            }
         }
      }
      
      public boolean isEmpty()
      {
         return mSortList.isEmpty();
      }
      
      public int size()
      {
         return mSortList.size();
      }
      
      public Sort get(int i)
      {
         return mSortList.get(i);
      }

      public int indexOf(Sort sort)
      {
         return mSortList.indexOf(sort);
      }
      
      /**
       * A sort not in the collection yields index -1 and so false.
       */
      public boolean isFirst(Sort sort)
      {
         if (indexOf(sort) == 0)
            return true;
         return false;
      }
      
      public boolean isLast(Sort sort)
      {
         if (indexOf(sort) == size() - 1)
            return true;
         return false;
      }
      
      /**
       * Swaps the sort with its predecessor. Does nothing for the first entry or for a sort not in
       * the list.
       */
      public void movePrev(Sort sort)
      {
         int indexOf = mSortList.indexOf(sort);
         if (indexOf > 0)
            Collections.swap(mSortList, indexOf, indexOf - 1);
      }

      public void moveNext(Sort sort)
      {
         int indexOf = mSortList.indexOf(sort); 
         // Does nothing for the last entry or for a sort not in the list.
         if (indexOf != -1 && indexOf < mSortList.size() - 1)
            Collections.swap(mSortList, indexOf, indexOf + 1);
      }
      
      /**
       * Null is ignored. The same object can be added twice, and remove(Sort) then takes out only
       * the first occurrence.
       */
      public void add(Sort selectedSort)
      {
         if (selectedSort != null)
            mSortList.add(selectedSort);
      }
      
      public void remove(Sort selectedSort)
      {
         if (selectedSort != null)
            mSortList.remove(selectedSort);
      }

      public void remove(int index)
      {
         // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
         mSortList.remove(index);
      }
      
      public Sort[] toArray()
      {
         // The array is new, but its elements are the stored Sort objects, so changing them
         // changes this collection.
         return mSortList.toArray(new Sort[mSortList.size()]);
      }
      
      /**
       * Liefert einen String mit der Auswahl der Sortierfelder:<br>
       * Baut sich aus den einzelnen Feldern auf<br>
       * Trennzeichen zwischen den einzelnen Elementen ist ";"
       * (Ausgabe ohne Zeilenumbruch, kompakt)
       */
      @Override
      public String toString()
      {
         // Example: two fields give "a (x); b (y)". An empty collection gives an empty string.
         if (mSortList.isEmpty())
            return "";
         
         StringBuffer result = new StringBuffer();
         int sizei = mSortList.size();
         for (int i = 0; i < sizei; ++i)
         {
            Sort sort = mSortList.get(i);
            if (i > 0)
               result.append("; ");
            result.append(sort.toString());
         }
         return result.toString();
      }
   }
   
   /**
    * Das Datenmodell, worauf die Regel sich bezieht. 
    */
   private final DataMappingModel mModel;
   
   private String mNodePath;
   private String mXPath;

   private boolean mCopySubtree;
   private boolean mPreserveSpaces;
   private String mSubmappingRef;
   /**
    * A non-empty owner marks the rule as copied from a referenced model. It makes the setters for
    * xpath, copySubtree, preserveSpaces and submappingRef throw.
    */
   private String mMappingOwner;
   /**
    * The rule under which this copy was inserted. It is null for rules of the mapping itself.
    */
   private DataMappingRule mSubmappingRefParentRule;
   
   /**
    * The rule in the referenced model that this one was copied from.
    */
   private DataMappingRule mSubmappingRefRule;
   
   private SortCollection mSortCollection;

   public DataMappingRule(DataMappingModel model, String nodePath, String xpath, boolean copySubtree, 
      boolean preserveSpaces, String submappingRef, SortCollection sortCollection, String mappingOwner, 
      DataMappingRule submappingRefParentRule, DataMappingRule submappingRefRule)
   {
      mModel = model;
      mNodePath = nodePath;
      mXPath = xpath;
      mCopySubtree = copySubtree;
      mPreserveSpaces = preserveSpaces;
      mSubmappingRef = submappingRef;
      // Only the constructor substitutes an empty collection for null. setSortCollection stores
      // null as given.
      mSortCollection = sortCollection != null ? sortCollection : SortCollection.emptySortCollection();
      mMappingOwner = mappingOwner;
      mSubmappingRefParentRule = submappingRefParentRule;
      mSubmappingRefRule = submappingRefRule;
   }
   
   public DataMappingRule(DataMappingModel model, String nodePath, String xpath, boolean copySubtree, 
      boolean preserveSpaces, String submappingRef, SortCollection sortCollection)
   {
      this(model, nodePath, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection, 
         null, null, null);
   }
   
   public String getXPath()
   {
      return mXPath;
   }

   public void setXPath(String path)
   {
      if (isReferencedRule())
         throw new UnsupportedOperationException();
      mXPath = path;
   }
   
   public String getNodePath()
   {
      return mNodePath;
   }

   /**
    * Prüft, ob die Regel aus einem referenzierten DataMapping stammt.
    * 
    * @return true, wenn ein mappingOwner gesetzt ist
    */
   public boolean isReferencedRule()
   {
      boolean result = !StringUtilities.isEmpty(mMappingOwner);
      return result;
   }
   
   /**
    * Liefern des Status der Regel.
    * 
    * @return  Zeichenkette mit den Informationen über die Eigenschaften der DataMappingRule
    */
   @Override
   public String toString()
   {
      StringBuilder result = new StringBuilder("DataMappingRule(");
      result.append("node='");
      result.append(mNodePath);
      result.append("', xpath='");
      result.append(mXPath);
      result.append("'");
      result.append(", copySubtree=" + mCopySubtree);
      result.append(", preserveSpaces=" + mPreserveSpaces);
      result.append(", submappingRef=" + mSubmappingRef);
      result.append(", mappingOwner=" + mMappingOwner);
      result.append(", submappingRefParentRule=" + mSubmappingRefParentRule);
      result.append(")");
      return result.toString();
   }

   public boolean isCopySubtree()
   {
      // A rule with a submapping reference never copies the subtree. The stored flag is kept and
      // applies again once the reference is cleared.
      if (!StringUtilities.isEmpty(mSubmappingRef))
         return false;
      return mCopySubtree;
   }

   public void setCopySubtree(boolean copySubtree)
   {
      if (isReferencedRule())
         throw new UnsupportedOperationException();
      mCopySubtree = copySubtree;
   }

   public boolean isPreserveSpaces()
   {
      // Same precedence as in isCopySubtree: a submapping reference forces false.
      if (!StringUtilities.isEmpty(mSubmappingRef))
         return false;
      return mPreserveSpaces;
   }

   public void setPreserveSpaces(boolean preserveSpaces)
   {
      if (isReferencedRule())
         throw new UnsupportedOperationException();
      mPreserveSpaces = preserveSpaces;
   }

   public String getSubmappingRef()
   {
      return mSubmappingRef;
   }

   public void setSubmappingRef(String submappingRef)
   {
      if (isReferencedRule())
         throw new UnsupportedOperationException();
      mSubmappingRef = submappingRef;
   }

   public String getMappingOwner()
   {
      return mMappingOwner;
   }
   
   /**
    * Evaluiert {@link #getXPath()} mit Rücksicht auf den aktuellen Context
    * ({@link DataMappingModel#getSourceRootXPath()} bzw. {@link #getMappingOwner()}.
    * 
    * @return xpath, ggf. mit vorangestelltem Quell-Wurzelpfad und ohne abschließenden /
    */
   public String getNormalizedXPath()
   {
      String xPath = getXPath();
      String result = xPath;
      // importReferencedModelRules strips the leading slash from copied rules, so they would fail
      // the startsWith test below anyway.
      if (!isReferencedRule())
      {
         /*
          * Nur bei nicht referenzierten Regeln den Quell-Wurzelpfad
          * voranstellen
          */
         String sourceRootXPath = mModel.getSourceRootXPath();
         // Only absolute xpaths get the prefix. For example, root "/daten" with "/kunde/name"
         // gives "/daten/kunde/name", while a relative "kunde/name" stays as it is.
         if (!StringUtilities.isEmpty(sourceRootXPath) && xPath != null && xPath.startsWith("/"))
         {
            result = sourceRootXPath + xPath;
         }
      }
      // Drops one trailing slash, e.g. "/a/b/" becomes "/a/b". A lone "/" is kept because of the
      // length check.
      if (result != null && result.length() > 1 && result.charAt(result.length() - 1) == '/')
      {
         result = result.substring(0, result.length() - 1);
      }
      return result;
   }
   
   /**
    * Fügt die Regeln des referenzierten Modells unterhalb dieser Regel ein.
    */
   public void insertReferencedModelRules(String name)
   {
      // The model must hold a referenced model under name, or the import throws
      // NullPointerException.
      mModel.importReferencedModelRules(this, name);
   }
   
   /**
    * Elternregel der referenzierten Regel (die selbst auch mapRef sein kann)
    * 
    * <p>Ist null, wenn die Regel in einem normalen DataMapping ist. Zum Erkennen ist also 
    * vorher isReferencedRule() zu prüfen.</p>
    */
   public DataMappingRule getSubmappingRefParentRule()
   {
     return mSubmappingRefParentRule;            
   }
   
   /**
    * Datenmodell, für das die Regel ist.
    */
   public DataMappingModel getModel()
   {
      return mModel;
   }
   
   /**
    * Setzt am Attribut eine neue Submapping-Referenz und entfernt alle, am Attribut gebundenen, Regeln
    * der alten Referenz.
    * 
    * <p>Die neue submappingRef wird an der Regel gesetzt und das entsprechende Submapping geladen.</p>
    */
   public void changeSubmappingRef(String newSubmappingRef)
   {
      String nodePath = getNodePath();
      // The trailing slash limits removal to descendants. For "a/b" it matches "a/b/c" but not the
      // sibling "a/bc".
      String nodePathRoot = nodePath + "/";
      /*
       * Alte referenzierte Regeln unterhalb dieser Regel entfernen
       */
      DataMappingModel model = getModel();
      // Removal goes through the iterator so the collection can change while it is traversed. Only
      // referenced rules are removed, so the model's own rules below this path stay.
      for (Iterator<DataMappingRule> it = model.getRules().rules().iterator(); it.hasNext(); )
      {
         DataMappingRule rule = it.next();
         String ruleNodepath = rule.getNodePath();
         if (rule.isReferencedRule() && ruleNodepath.startsWith(nodePathRoot) && !rule.equals(this))
         {
            it.remove();
         }
      }
      /*
       * mapRef an Regel setzen und die neuen Regeln einfügen
       */
      setSubmappingRef(newSubmappingRef); 
      // The loader declares checked exceptions that this method does not, so they are rethrown
      // unchecked.
      try
      {
         model.loadSubmapping(this);
      }
      catch (ProviderException e)
      {
        throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }
   
   /**
    * Bereitstellen der Liste der Sortierfelder, um das Auswahlergebnis zu
    * sortieren.
    */
   public SortCollection getSortCollection()
   {
      // Returns the stored collection, not a copy, so changes to it change this rule's sorting.
      return mSortCollection;
   }

   public void setSortCollection(SortCollection sortCollection)
   {
      mSortCollection = sortCollection;
   }
   
   /**
    * Liefert die Regel im referenzierten Modell, aus der diese Regel kopiert wurde.
    * Ist <code>null</code> bei nicht referenzierten Regeln.
    */
    public DataMappingRule getSubmappingRefRule() 
    {     
      return mSubmappingRefRule;
    }

}
