/*
 * Builds the list of field conditions for document list queries, each a DocumentListFilterItem
 * that pairs a filter type code, a value and a database column expression. The convenience
 * constructors turn names, descriptions, date ranges and a lock flag into items, adding one only
 * when its value is non-null; init then appends the date and lock items in a fixed order. Name
 * patterns pass through cookName, which turns the '*' wildcard into SQL '%' and, for partial-word
 * matching, wraps the text in '%'. The item list stays null when no condition was added.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DocumentListFilterData
{

   /**
    * Wildcard as users type it; cookName replaces it with WILDCARD_MARK_SQL only at the first or
    * last position, so a '*' inside the text stays literal.
    */
   protected static final char WILDCARD_MARK_MTEXT = '*';
   protected static final char WILDCARD_MARK_SQL = '%';

   /**
    * undefined filter type
    */
   public static final int FT_UNKNOWN = 0;

   /**
    * field value like single entry of provided list
    */
   public static final int FT_LIKE_SINGLE = 1;

   /**
    * field value like any entry in provided list
    */
   public static final int FT_LIKE_LIST = 2;

   /**
    * field value NOT like single entry of provided list
    */
   public static final int FT_NOT_LIKE_SINGLE = 3;

   /**
    * field value NOT like any entry in provided list
    */
   public static final int FT_NOT_LIKE_LIST = 4;

   /**
    * date value must be >= provided date
    */
   public static final int FT_DATE_GTEQ = 5;

   /**
    * date value must be <= provided date
    */
   public static final int FT_DATE_LTEQ = 6;

   /**
    * check of the lock state
    */
   public static final int FT_LOCKED = 7;

   /**
    * Raw list of DocumentListFilterItem objects, or whatever list a caller passes in; null means
    * no conditions.
    */
   protected ArrayList mItems = null;

   protected boolean mNameOrDescription = false;


   public DocumentListFilterData( final ArrayList items)
   {
      mItems = items;
   }

   public DocumentListFilterData( final ArrayList items, final boolean nameOrDescription)
   {
      this(items);

      mNameOrDescription = nameOrDescription;
   }

   protected DocumentListFilterData( final DocumentListFilterData sourceData)
   {
      // A null source gives no items and a false flag; otherwise the source's item list object is
      // shared, not copied, so changes made through either filter show in both.
      this ( sourceData==null? null: sourceData.getItems(), sourceData==null? false: sourceData.mNameOrDescription );
   }

   public DocumentListFilterData( final String includeName,
         final String excludeName,
         final Date createdAfter,
         final Date createdBefore,
         final Date modifiedAfter,
         final Date modifiedBefore,
         final Date printedAfter,
         final Date printedBefore,
         final Date lockedAfter,
         final Date lockedBefore,
         final Boolean locked,
         final String description,
         final boolean exactCase,
         final boolean wholeWords,
         final boolean nameOrDescription)
   {
      mNameOrDescription = nameOrDescription;

      // When exactCase is false both the pattern and the column are upper-cased, so "abc" becomes
      // "%ABC%" and is compared against UPPER(DOCNAME), which matches regardless of case.
      addItemIfUsefull(FT_LIKE_SINGLE, cookName(includeName, exactCase, wholeWords), exactCase? "DOCNAME": "UPPER(DOCNAME)");
      addItemIfUsefull(FT_LIKE_SINGLE, cookName( description, exactCase, wholeWords), exactCase? "DOCDESCRIPTION": "UPPER(DOCDESCRIPTION)");
      // Items are added in the order include name, description, exclude name, then the date and
      // lock items from init.
      addItemIfUsefull(FT_NOT_LIKE_SINGLE, cookName(excludeName, exactCase, wholeWords), exactCase? "DOCNAME": "UPPER(DOCNAME)");

      init(createdAfter, createdBefore,
         modifiedAfter, modifiedBefore, printedAfter, printedBefore, lockedAfter, lockedBefore,
         locked, description);
   }

   public DocumentListFilterData( final Iterator includeNames,
         final Iterator excludeNames,
        final Date createdAfter,
        final Date createdBefore,
        final Date modifiedAfter,
        final Date modifiedBefore,
        final Date printedAfter,
        final Date printedBefore,
        final Date lockedAfter,
        final Date lockedBefore,
        final Boolean locked,
        final String description)
   {
      // Unlike the string constructor, this one uses the description as given: it is not
      // upper-cased or wrapped in wildcards, and it is compared with the plain DOCDESCRIPTION
      // column.
      addDocNames( includeNames, false);
      addItemIfUsefull(FT_LIKE_SINGLE, description, "DOCDESCRIPTION");
      addDocNames(excludeNames, true);

      init(createdAfter, createdBefore,
            modifiedAfter, modifiedBefore, printedAfter, printedBefore, lockedAfter, lockedBefore, locked, description);
   }

   private void addDocNames(Iterator names, boolean excludeFlag)
   {
      if(names!=null)
      {
         ArrayList values = new ArrayList();
         while(names.hasNext())
         {
            // Each name is cooked with exact case and whole-word matching, so only an explicit '*'
            // at either end becomes '%'; a null element fails on toString. The list item is added
            // even when the iterator is empty, because the values list itself is not null.
            values.add(cookName(names.next().toString(), true, true));
         }
         addItemIfUsefull(excludeFlag ? FT_NOT_LIKE_LIST : FT_LIKE_LIST, values, "DOCNAME");
      }
   }

   private void init(final Date createdAfter,
         final Date createdBefore,
         final Date modifiedAfter,
         final Date modifiedBefore,
         final Date printedAfter,
         final Date printedBefore,
         final Date lockedAfter,
         final Date lockedBefore,
         final Boolean locked,
         final String description)
   {
      addItemIfUsefull(FT_DATE_GTEQ, createdAfter, "DOCCREATEDDATE");
      addItemIfUsefull(FT_DATE_LTEQ, createdBefore, "DOCCREATEDDATE");

      addItemIfUsefull(FT_DATE_GTEQ, modifiedAfter, "DOCCHANGEDDATE");
      addItemIfUsefull(FT_DATE_LTEQ, modifiedBefore, "DOCCHANGEDDATE");

      addItemIfUsefull(FT_DATE_GTEQ, printedAfter, "DOCPRINTEDDATE");
      addItemIfUsefull(FT_DATE_LTEQ, printedBefore, "DOCPRINTEDDATE");

      addItemIfUsefull(FT_DATE_GTEQ, lockedAfter, "DOCLOCKEDDATE");
      addItemIfUsefull(FT_DATE_LTEQ, lockedBefore, "DOCLOCKEDDATE");

      // A null Boolean adds no lock condition, while TRUE and FALSE both produce an item.
      addItemIfUsefull(FT_LOCKED, locked, "DOCLOCKTYPE");
   }

   private void addItemIfUsefull( final int type, final Object value, final String fieldName)
   {
      // Null means the criterion is absent; an empty string is not null and still becomes an item.
      if(value != null)
      {
         if (mItems == null)
         {
            mItems = new ArrayList();
         }

         mItems.add(new DocumentListFilterItem( type, value, fieldName));
      }
   }

   private String cookName( final String name, final boolean exactCase, final boolean wholeWord)
   {
      if(name==null)
      {
         return null;
      }

      // An empty name is returned unchanged, which also keeps the code below from reading a first
      // or last character that does not exist.
      if( name.length() <= 0 )
         return name;

      StringBuffer buffer = new StringBuffer(exactCase? name: name.toUpperCase());

      // Worked cases: "abc" with wholeWord false gives "%abc%"; "*abc" with wholeWord true gives
      // "%abc"; a lone "*" with wholeWord false becomes "%" here and then gains a trailing '%'
      // below, giving "%%".
      if(buffer.charAt(0)==WILDCARD_MARK_MTEXT)
      {
         buffer.setCharAt( 0, WILDCARD_MARK_SQL);
      }
      else if(!wholeWord)
      {
         buffer.insert( 0, WILDCARD_MARK_SQL);
      }

      int last = buffer.length() - 1;
      if(buffer.charAt( last )==WILDCARD_MARK_MTEXT)
      {
         buffer.setCharAt( last, WILDCARD_MARK_SQL);
      }
      else if(!wholeWord)
      {
         buffer.append(WILDCARD_MARK_SQL);
      }

      return buffer.toString();
   }

   public ArrayList getItems()
   {
      return mItems;
   }

   public void setItems(ArrayList items)
   {
      mItems = items;
   }

   public boolean isNameOrDescription()
   {
      return mNameOrDescription;
   }

   public void setNameOrDescription(boolean nameOrDescription)
   {
      mNameOrDescription = nameOrDescription;
   }

}
