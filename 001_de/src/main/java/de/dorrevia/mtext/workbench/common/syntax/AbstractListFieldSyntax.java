/*
 * Models a list-style edit field, either listbox or radio buttons, as a syntax node whose children
 * are item nodes plus one end marker. mItems is filled only through childAdded, so addItem,
 * setItems and clearItems change the items by creating or removing child nodes. update and
 * setItems create the end marker when at least one item exists and remove it when none do. In
 * design mode the field reports a single item built from its original text. getValidationListItems
 * turns a list validation of the bound data model node into proposal values.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.ProposalValue;
import de.dorrevia.mtext.workbench.common.provider.MetadataNodeInstanceProvider;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;

/**
 * Edit field for list syntax.
 *
 */
public abstract class AbstractListFieldSyntax extends AbstractEditFieldSyntax
      implements IDialogListItems
{
   /**
    * Chooses the node kinds used for items and the end marker: radio-button classes when true,
    * list-item classes when false; fixed at construction.
    */
   private final boolean mRadioItems;
   /**
    * End-marker child, or null when none exists; set by createListEnd or childAdded and cleared in
    * childRemoved.
    */
   private AbstractImgSyntax mListEnd;
   /**
    * Item children in the order childAdded received them; only nodes passing isListItemSyntax are
    * recorded.
    */
   private final ArrayList<ISyntaxElement> mItems = new ArrayList<>();

   /**
    * Constructor.
    * <p>
    * @param parent parent node
    * @param snippet source code snippet
    * @param field edit field with preassigned property values
    * @param radioItems <code>true</code> for radiobuttons items,
    *    <code>false</code> for listbox items
    */
   public AbstractListFieldSyntax(ISyntaxElement parent,
         ISourceSnippet snippet, AbstractImgSyntax field, boolean radioItems)
   {
      super(parent, snippet, field);
      mRadioItems = radioItems;
   }

   /**
    * Constructor.
    * <p>
    * @param parent parent node
    * @param sourceCode source code object
    * @param field edit field with preassigned property values
    * @param radioItems <code>true</code> for radiobuttons items,
    *    <code>false</code> for listbox items
    */
   public AbstractListFieldSyntax(ISyntaxElement parent,
         ISourceCode sourceCode, AbstractImgSyntax field, boolean radioItems)
   {
      super(parent, sourceCode, field);
      mRadioItems = radioItems;
   }

   /**
    * Add list item.
    * <p>
    * @param item list item
    */
   public void addItem(IDialogListItems.ListItem item)
   {
      // The new node gets this field as parent and the shared snippet; radio buttons carry only
      // the return value, while list items also carry the displayed text.
      AbstractImgSyntax itemSyntax = mRadioItems
            ? new AtomImgRadioButtonSyntax(this, getSnippet(),
                  item.getReturnValue()) : new AtomImgListItemSyntax(this,
                  getSnippet(), item.getReturnValue(),
                  item.getDisplayedValue());
      // mItems is not touched here; it grows only when childAdded receives an item node.
      itemSyntax.updateSnippet(true);
   }

   /**
    * Accepts both item kinds regardless of mRadioItems, so a radio field would also record
    * list-item children.
    */
   private boolean isListItemSyntax(ISyntaxElement item)
   {
      if (item instanceof AtomImgListItemSyntax)
      {
         return true;
      }
      if (item instanceof AtomImgRadioButtonSyntax)
      {
         return true;
      }
      return false;
   }

   public ListItem getItem(int index)
   {
      // In design mode index is ignored and one item built from the original text is returned,
      // matching the count of 1 from getItemCount.
      if (getIsDesigning())
      {
         return new ListItem(getOriginalText());
      }
      ISyntaxElement item = mItems.get(index);
      // Item text is read back through the property names "description" and "value", the same
      // names setItems writes.
      String description = (String)item.getPropertyValue("description");
      String value = (String)item.getPropertyValue("value");
      return new ListItem(description, value);
   }

   public int getItemCount()
   {
      // Design mode always reports exactly one item, so update then keeps an end marker.
      if (getIsDesigning())
      {
         return 1;
      }
      return mItems.size();
   }

   public void clearItems()
   {
      int cnt = mItems.size();
      // Walking from the last index down keeps the remaining lower indices valid while removals
      // shrink mItems.
      for (int i=cnt-1;i>=0;i--)
      {
         remove(mItems.get(i), true);
      }
   }

   @Override
   public void update(HashMap context)
   {
      super.update(context);
      int cnt = getItemCount();
      // With items present the end marker is created if missing and updated with the same context;
      // with none it is removed. Example: after clearItems the count is 0 outside design mode, so
      // the marker goes away.
      if (cnt > 0)
      {
         createListEnd();
         mListEnd.update(context);
      }
      else
      {
         destroyListEnd();
      }
   }

   private void createListEnd()
   {
      if (mListEnd == null)
      {
         // Built only when no marker exists; a marker built here earlier or received through
         // childAdded is reused.
         mListEnd = mRadioItems ?  new AtomImgRadioEndSyntax(this, getSnippet())
               : new AtomImgListEndSyntax(this, getSnippet());
      }
   }

   private void destroyListEnd()
   {
      if (mListEnd != null)
      {
         // mListEnd is not reset here; it returns to null when childRemoved sees the marker.
         remove(mListEnd, true);
      }
   }

   @Override
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      // Either end-marker class is accepted whatever mRadioItems says; a second marker replaces
      // the reference without removing the first.
      if (command instanceof AtomImgListEndSyntax)
      {
         mListEnd = (AtomImgListEndSyntax)command;
      }
      else if (command instanceof AtomImgRadioEndSyntax)
      {
         mListEnd = (AtomImgRadioEndSyntax)command;
      }
      else if (isListItemSyntax(command))
      {
         mItems.add(command);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      // Any other removed child is dropped from mItems; removing a node that is not in the list
      // leaves it unchanged.
      if (command == mListEnd)
      {
         mListEnd = null;
      }
      else
      {
         mItems.remove(command);
      }
   }

   public void setItems(ListItem[] items)
   {
      // The snapshot is taken first because addItem and remove change the children, and with them
      // mItems, during the loops below.
      ISyntaxElement[] oldItems = mItems.toArray(
            new ISyntaxElement[mItems.size()]);

      // update or add items
      for (int i=0;i<items.length;i++)
      {
         // Existing positions are overwritten in place and extra positions appended. Example: 3
         // old items and 5 new ones update indices 0 to 2 and add indices 3 and 4.
         if (i >= oldItems.length)
         {
            addItem(items[i]);
         }
         else
         {
            oldItems[i].setPropertyValue("value", items[i].getReturnValue());
            oldItems[i].setPropertyValue("description",
                  items[i].getDisplayedValue());
         }
      }

      // remove items
      for (int i=items.length;i<oldItems.length;i++)
      {
         // Old items beyond the new length are removed; with 3 old and 1 new, indices 1 and 2 go.
         remove(oldItems[i], true);
      }

      // An empty array leaves no items and removes the end marker; otherwise the marker is
      // ensured, as update does.
      if (items.length == 0)
      {
         destroyListEnd();
      }
      else
      {
         createListEnd();
      }
   }

   protected AbstractListFieldSyntax copyPropertyValues(AbstractListFieldSyntax field)
   {
      field = (AbstractListFieldSyntax)super.copyPropertyValues(field);
      // Items are gathered through getItem, so in design mode the copy receives one item holding
      // the original text.
      ListItem[] items = new ListItem[getItemCount()];
      for (int i=0;i<getItemCount();i++)
      {
         items[i] = getItem(i);
      }
      field.setItems(items);
      // The data-model items value is copied too; in this class the getter returns null and the
      // setter does nothing.
      field.setDataModelItemsValue(getDataModelItemsValue());
      return field;
   }

   public abstract String getDataSource();

   public abstract void setDataSource(String dataSource);

   public abstract boolean isSorted();

   public abstract void setSorted(boolean sorted);

   /**
    * Base implementation holds no data-model items value.
    */
   public DataModelItemsValue getDataModelItemsValue()
   {
      return null;
   }

   public void setDataModelItemsValue(DataModelItemsValue value)
   {
   }

   /**
    * Liefert die Liste der Daten für die Eingabefelder fürs Live-Testing bzw. für den Document Editor.
    *
    * @param testDocument Dokument für Live-Testing
    * @param locale Designzeitsprache
    * <p>
    * @return Liste der Eingabefelder
    * <p>
    * @throws DataModelNodeInstanceProviderException
    */
   public ProposalValue[] getValidationListItems(IPath testDocument, Locale locale)
         throws IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException
   {
      DataModelNode node = getDataModelNode();
      // Only a node with a list validation yields proposals; every other case falls through to an
      // empty array.
      if (node != null && node.getValidation() != null && node.getValidation().isListValidation())
      {
         DataModelNodeValidation validation = node.getValidation();
         // An instance provider is built only for metadata nodes. It names the test document when
         // one is given and not empty, otherwise the data model's real resource, typed as document
         // data binding; other nodes pass null.
         DataModelNodeValidation.ValidationValue[] values = validation.getValues(
               node instanceof MetadataNode ? new MetadataNodeInstanceProvider(
                        testDocument != null && !testDocument.isEmpty() ? PathUtil.toDocumentName(testDocument)
                                 : new DocumentName(((MetadataNode)node).getDataModel().getRealResourceName()),
                        ResourceType.DOCUMENT_DATA_BINDING) : null);
         // A null value array also ends in the empty result.
         if (values != null)
         {
            ProposalValue[] items = new ProposalValue[values.length];
            // One helper serves all values; it is pointed at each value in turn before a text is
            // requested.
            DataModelValidationResourceBundleHelper dataModelValidationResourceBundleHelper = new DataModelValidationResourceBundleHelper(node, locale);

            for (int i = 0; i < values.length; i++)
            {
               DataModelNodeValidation.ValidationValue validationValue = values[i];
               Object value = validationValue.getValue();
               // Entries whose value is null stay null in the returned array, so its length always
               // equals values.length.
               if (value != null)
               {
                  String val = value.toString();
                  // For localizable values the raw toString text is replaced by a localized text;
                  // the helper's key and current value are set first so the lookup refers to this
                  // entry.
                  if (dataModelValidationResourceBundleHelper.localizableValue())
                  {
                     dataModelValidationResourceBundleHelper.setCurrentValueKey("__VAL_LI_VALUE__");
                     dataModelValidationResourceBundleHelper.setCurrentValidationValue(validationValue);
                     val = dataModelValidationResourceBundleHelper.getValueDesc(locale);
                  }

                  // A description is computed for every non-null value, using the node's output
                  // format and the given locale.
                  String description = dataModelValidationResourceBundleHelper.getDisplayText(validationValue,
                           node.getOutputFormat(), locale);
                  items[i] = new ProposalValue(val, description);
               }
            }
            return items;
         }
      }
      return new ProposalValue[0];
   }
}
