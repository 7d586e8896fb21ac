/*
 * Supplies the view layer's default English labels and layout error messages as a
 * ListResourceBundle. The constructor builds the key/value rows once through install, and the
 * bundle machinery reads them back through getContents. Every key comes from the nested
 * ViewStrings constants, so callers look texts up by those constants rather than by literal
 * strings.
 */
package de.dorrevia.mtext.editor.view;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

public class ViewResources extends ListResourceBundle {

   public interface ViewStrings {
     public static final String MODEL_LABEL = VIEW_STRINGS + "MODEL_LABEL";
     public static final String FIELD_LABEL = VIEW_STRINGS + "FIELD_LABEL";
     public static final String MLE_START_LABEL = VIEW_STRINGS + "MLE_START_LABEL";
     public static final String MLE_END_LABEL = VIEW_STRINGS + "MLE_END_LABEL";
     public static final String PAGE_NUMBER_FORMAT = VIEW_STRINGS + "PAGE_NUMBER_FORMAT";
     
     public static final String ERROR_DELAYED_VARIABLE_WIDTH = VIEW_STRINGS + "ERROR_DELAYED_VARIABLE_WIDTH";
     public static final String TEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR = VIEW_STRINGS
         + "TEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR";
     public static final String TEXT_FRAME_VERTICAL_OVERFLOW_ERROR = VIEW_STRINGS + "TEXT_FRAME_VERTICAL_OVERFLOW_ERROR";
     public static final String TABLE_ROW_TOO_BIG_ERROR = VIEW_STRINGS + "TABLE_ROW_TOO_BIG_ERROR";
   }

   private Object[][] mContents;
   /**
    * Keys are this prefix joined to the constant name with no separator; for example, MODEL_LABEL
    * resolves to the key "ViewStringsMODEL_LABEL".
    */
   private static final String VIEW_STRINGS = "ViewStrings";

   public ViewResources() {
     install();
   }

   /**
    * Each row is a two-element array holding the key and then the value, which is the row shape
    * ListResourceBundle expects.
    */
   private void add(List list, String id, String value) {
     String[] entry = new String[] {
       id, value
     };
     list.add(entry);
   }

   /**
    * Returns the rows built in the constructor; the bundle framework calls this to populate its
    * lookup table.
    */
   protected Object[][] getContents() {
     return mContents;
   }

   private void install() {
     ArrayList contents = new ArrayList();
     add(contents, ViewStrings.MODEL_LABEL, "{0}");
     add(contents, ViewStrings.FIELD_LABEL, "Field");
     add(contents, ViewStrings.MLE_START_LABEL, "Enter new text here >>>");
     add(contents, ViewStrings.MLE_END_LABEL, "<<< Enter new text here");
     // This is a MessageFormat pattern whose number subformat pads to four digits, so argument 7
     // renders as "Page 0007".
     add(contents, ViewStrings.PAGE_NUMBER_FORMAT, "Page {0,number,0000}");

     add(contents, ViewStrings.ERROR_DELAYED_VARIABLE_WIDTH,
         "Line width exceeded paragraph width after resolving delayed variables");
     add(contents, ViewStrings.TEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR,
         "Paragraph width exceeded width of its parent text frame");
     add(contents, ViewStrings.TEXT_FRAME_VERTICAL_OVERFLOW_ERROR,
         "Content height exceeded height of its parent text frame");
     add(contents, ViewStrings.TABLE_ROW_TOO_BIG_ERROR, "Table row height too big, exceeding empty page height");
     
     // toArray fills a String[][], and array covariance lets that be returned as the Object[][]
     // getContents needs.
     mContents = (Object[][])contents.toArray(new String[contents.size()][]);
   }

}
