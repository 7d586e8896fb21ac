/*
 * Collects marker values and marker references while HTML is built, and fills each reference's
 * span with text and, if requested, an href. References live in a stack of open scopes. A PREVIOUS
 * reference is resolved at once from the values its scope has seen so far. Other references wait:
 * a NEXT reference resolves when a value with its name arrives, and any still pending are resolved
 * when their scope closes. Loop numbering references are keyed by marker and part-instance path
 * and wait for addMarkerValue with that key. A scope must be opened before references to it are
 * added, and closeScope flushes whatever is still pending.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInfo;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.marker.ConcatStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class MarkerManager {

   /**
    * One recorded marker value: its name, rendered text, guessed value format, language, the id
    * used for hyperlinks and its numbering text.
    */
   static class MarkerData {

      private final String mName;
      private final String mValue;
      private final AbstractValueFormat mDataFormat;
      private final Language mLanguage;
      private final String mMarkerId;
      private final String mNumberingValue;

      public MarkerData(String name, String value, AbstractValueFormat dataFormat, Language language,
                        String markerId, String numberingValue) {
         mName = name;
         mValue = value;
         mDataFormat = dataFormat;
         mLanguage = language;
         mMarkerId = markerId;
         mNumberingValue = numberingValue;
      }

      public String getName() {
         return mName;
      }

      public String getValue() {
         return mValue;
      }

      public AbstractValueFormat getDataFormat() {
         return mDataFormat;
      }

      public Language getLanguage() {
         return mLanguage;
      }

      public String getMarkerId() {
         return mMarkerId;
      }

      public String getNumberingValue() {
         return mNumberingValue;
      }

   }

   /**
    * Pairs a reference with the span tag that receives its resolved text and href.
    */
   static class MarkerRefInfo {

      private final AbstractMarkerRef mMarker;
      private final HTMLBuilder.Tag mSpan;

      public MarkerRefInfo(AbstractMarkerRef marker, HTMLBuilder.Tag span) {
         mMarker = marker;
         mSpan = span;
      }

      public AbstractMarkerRef getMarker() {
         return mMarker;
      }

      public HTMLBuilder.Tag getSpan() {
         return mSpan;
      }

   }

   /**
    * State for one open scope: the marker values recorded so far, in arrival order, and the
    * references not yet resolved.
    */
   static class MarkerScopeData {

      private final ArrayList<MarkerData> mMarkerValues = new ArrayList<>();
      private final ArrayList<MarkerRefInfo> mMarkerRefs = new ArrayList<>();
      private final MarkerScope mScope;

      public MarkerScopeData(MarkerScope scope) {
         mScope = scope;
      }

      public void addMarker(MarkerData marker) {
         mMarkerValues.add(marker);
      }

      public void addMarkerRef(MarkerRefInfo ref) {
         mMarkerRefs.add(ref);
      }

      public MarkerScope getScope() {
         return mScope;
      }

   }

   /**
    * Identifies one marker as reached through one part-instance path, so the same marker reached
    * through different paths gets different keys.
    */
   private static class MarkerKey {

      private final Marker mMarker;
      private final PartInstancePath mPath;

      public MarkerKey(Marker marker, PartInstancePath path) {
         mMarker = marker;
         mPath = path;
      }

      @Override
      public int hashCode() {
         return Objects.hash(mMarker, mPath);
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (getClass() != obj.getClass()) {
            return false;
         }
         MarkerKey other = (MarkerKey) obj;
         return Objects.equals(mMarker, other.mMarker) && Objects.equals(mPath, other.mPath);
      }

   }

   /**
    * Stack of open scopes, with the innermost last.
    */
   private final ArrayList<MarkerScopeData> mMarkerScopes = new ArrayList<>();

   /**
    * Per-name counters used by nextMarkerIndex.
    */
   private final HashMap<String, Integer> mMarkerOccurences = new HashMap<>();

   /**
    * The latest value for each marker and path; a later put with the same key overwrites the
    * earlier one.
    */
   private final HashMap<MarkerKey, MarkerData> mAllMarkers = new HashMap<>();

   /**
    * Loop numbering references whose marker value has not been recorded yet.
    */
   private final HashMap<MarkerKey, List<MarkerRefInfo>> mLoopNumberingRefs = new HashMap<>();

   public MarkerManager() {

   }

   public void addMarkerRef(HTMLBuilder builder, AbstractMarkerRef marker, HTMLBuilder.Tag span) {
      MarkerRefInfo info = new MarkerRefInfo(marker, span);
      MarkerScope scope = marker.getScope();
      // Searches from the innermost scope outward for the nearest scope identical to the
      // reference's own. If no open scope matches, the reference is dropped and its span stays
      // empty.
      for (int i = mMarkerScopes.size() - 1; i >= 0; i--) {
         MarkerScopeData scopeInfo = mMarkerScopes.get(i);
         if (scopeInfo.getScope() != scope) {
            continue;
         }
         if (marker.getOccurrence() == MarkerOccurrence.PREVIOUS) {
            processMarkerRef(builder, info, scopeInfo.mMarkerValues);
         } else {
            scopeInfo.addMarkerRef(info);
         }
         break;
      }
   }

   public void addLoopMarkerNumberingRef(HTMLBuilder builder, AbstractMarkerRef markerRef,
                                         AbstractPartInstance currentInstance, HTMLBuilder.Tag span) {
      // Only the first preresolved marker is used; a null or empty list does nothing.
      List<MarkerInfo> list = markerRef.getPreresolvedMarkers(currentInstance);
      if (list != null && !list.isEmpty()) {
         MarkerInfo referencedMarker = list.get(0);
         MarkerKey key = new MarkerKey(referencedMarker.getMarker(), referencedMarker.getMarkerPartInstancePath());
         MarkerData value = mAllMarkers.get(key);
         MarkerRefInfo info = new MarkerRefInfo(markerRef, span);
         if (value != null) {
            // The href id is the reference name plus a per-name counter: a name "fig" gives "fig0"
            // on the first call and "fig1" on the next.
            produceMarkerRefValue(builder, info, value.getNumberingValue(),
               markerRef.getName() + nextMarkerIndex(markerRef.getName()));
         } else {
            List<MarkerRefInfo> unresolved = mLoopNumberingRefs.get(key);
            if (unresolved == null) {
               unresolved = new ArrayList<>();
               mLoopNumberingRefs.put(key, unresolved);
            }
            unresolved.add(info);
         }
      }
   }

   public void addMarkerValue(HTMLBuilder builder, AbstractPartInstance currentInstance,
                              PartInstancePath currentInstancePath, Marker marker, String text, Language language,
                              String markerId, String numberingValue) {
      String markerName = marker.getName();
      // The format comes from the first Data item in the marker that resolves to a data node, or
      // is null.
      AbstractValueFormat dataFormat = guessMarkerFormat(marker.getItems(), currentInstance);
      MarkerData markerData = new MarkerData(markerName, text, dataFormat, language, markerId, numberingValue);
      MarkerKey key = new MarkerKey(marker, currentInstancePath);
      mAllMarkers.put(key, markerData);
      // Removing the parked list means each waiting reference is filled only once, using this
      // marker's own id.
      List<MarkerRefInfo> unresolved = mLoopNumberingRefs.remove(key);
      if (unresolved != null) {
         for (MarkerRefInfo info : unresolved) {
            produceMarkerRefValue(builder, info, numberingValue, markerId);
         }
      }
      // The value goes into every open scope, not only the innermost, so outer scopes also see
      // values set in inner ones. Because it is appended last, a matching NEXT reference processed
      // here picks this value, since its branch keeps the last match.
      for (int i = mMarkerScopes.size() - 1; i >= 0; i--) {
         MarkerScopeData scopeInfo = mMarkerScopes.get(i);
         scopeInfo.addMarker(markerData);
         Iterator<MarkerRefInfo> iterator = scopeInfo.mMarkerRefs.iterator();
         while (iterator.hasNext()) {
            MarkerRefInfo ref = iterator.next();
            AbstractMarkerRef refMarker = ref.getMarker();
            if (refMarker.getOccurrence() == MarkerOccurrence.NEXT && markerName.equals(refMarker.getName())) {
               processMarkerRef(builder, ref, scopeInfo.mMarkerValues);
               iterator.remove();
            }
         }
      }
   }

   public void openScope(MarkerScope scope) {
      mMarkerScopes.add(new MarkerScopeData(scope));
   }

   public void closeScope(HTMLBuilder builder, MarkerScope scope) {
      // Closes the innermost scope identical to the given one. Its pending references, including
      // NEXT references that never found a value, are resolved against every value the scope
      // collected. An unknown scope is ignored.
      for (int i = mMarkerScopes.size() - 1; i >= 0; i--) {
         MarkerScopeData scopeInfo = mMarkerScopes.get(i);
         if (scopeInfo.getScope() == scope) {
            mMarkerScopes.remove(i);
            for (MarkerRefInfo ref : scopeInfo.mMarkerRefs) {
               processMarkerRef(builder, ref, scopeInfo.mMarkerValues);
            }
            return;
         }
      }
   }

   public String resolveLoopMarkerRef(AbstractMarkerRef markerRef, AbstractPartInstance currentInstance,
                                      Language language) {
      List<MarkerInfo> list = markerRef.getPreresolvedMarkers(currentInstance);
      // A null list gives an empty string; an empty list reaches computeMarkerRefContent, which
      // also gives an empty string unless the operation is SCRIPT.
      if (list == null) {
         return "";
      }
      List<String> values = new ArrayList<>();
      AbstractValueFormat dataFormat = null;
      for (MarkerInfo mi : list) {
         values.add(mi.resolveText(currentInstance, language));
         // The format is taken from the first marker whose items yield one.
         if (dataFormat == null) {
            dataFormat = guessMarkerFormat(mi.getItems(), mi.getInstance());
         }
      }
      return computeMarkerRefContent(markerRef, values, dataFormat, language);
   }

   public String resolveLoopMarkerId(AbstractMarkerRef markerRef, AbstractPartInstance currentInstance) {
      List<MarkerInfo> list = markerRef.getPreresolvedMarkers(currentInstance);
      if (list == null || list.isEmpty()) {
         return "";
      }
      // Uses the index of the first preresolved marker; an empty string when there is none.
      return "#" + markerRef.getName() + list.get(0).getMarkerIndex();
   }

   /**
    * Returns the output format, in the current language context, of the first Data item whose
    * expression resolves to a data node; null if none resolves.
    */
   AbstractValueFormat guessMarkerFormat(ItemList<SpanItem> items, AbstractPartInstance currentInstance) {
      for (SpanItem si : items) {
         if (si instanceof Data) {
            String expression = ((Data) si).getExpression();
            Span span = ((Data) si).getSpanItemParent().getSpan();
            String scriptID = AbstractElement.generateScriptID(span);
            DataNode dataNode = currentInstance.getDataContainer().resolveDataNodeReference(expression, span, scriptID);
            if (dataNode != null) {
               return dataNode.getDefinition().getOutputFormat(LanguageContext.get());
            }
         }
      }
      return null;
   }

   private void processMarkerRef(HTMLBuilder builder, MarkerRefInfo info, List<MarkerData> markerValues) {
      String value = "";
      String name = info.getMarker().getName();
      MarkerOccurrence occurrence = info.getMarker().getOccurrence();
      String markerId = null;
      // Format, language and the initial id come from the first matching value. FIRST takes that
      // value and ends the loop by moving i past the end. LAST, PREVIOUS and NEXT keep overwriting
      // slot 0, so the last match wins and the id follows it. Any other occurrence collects every
      // match in order. For example, with values a="1", b="x", a="2", LAST gives ["2"], FIRST
      // gives ["1"] and the default gives ["1","2"].
      if (info.getMarker() instanceof MarkerRef) {
         ArrayList<String> values = new ArrayList<>();
         AbstractValueFormat dataFormat = null;
         Language language = null;
         for (int i = 0; i < markerValues.size(); i++) {
            MarkerData mi = markerValues.get(i);
            if (name.equals(mi.getName())) {
               if (dataFormat == null) {
                  dataFormat = mi.getDataFormat();
               }
               if (language == null) {
                  language = mi.getLanguage();
               }
               if (markerId == null) {
                  markerId = mi.getMarkerId();
               }
               switch (occurrence) {
                  case FIRST:
                     values.add(mi.getValue());
                     i = markerValues.size();
                     break;
                  case LAST:
                  case PREVIOUS:
                  case NEXT:
                     if (values.isEmpty()) {
                        values.add(mi.getValue());
                     } else {
                        values.set(0, mi.getValue());
                     }
                     markerId = mi.getMarkerId();
                     break;
                  default:
                     values.add(mi.getValue());
               }
            }
         }
         value = computeMarkerRefContent((MarkerRef) info.getMarker(), values, dataFormat, language);
      } else if (info.getMarker() instanceof MarkerNumberingRef) {
         // Numbering references take the numbering text instead. Every case except FIRST ends with
         // the last match, and the id always follows the last visited match.
         for (int i = 0; i < markerValues.size(); i++) {
            MarkerData mi = markerValues.get(i);
            if (name.equals(mi.getName())) {
               markerId = mi.getMarkerId();
               switch (occurrence) {
                  case FIRST:
                     value = mi.getNumberingValue();
                     i = markerValues.size();
                     break;
                  case LAST:
                  case PREVIOUS:
                  case NEXT:
                     value = mi.getNumberingValue();
                     break;
                  default:
                     value = mi.getNumberingValue();
               }
            }
         }
      }
      // With no match, the value is empty and the id null, so nothing is written to the span.
      produceMarkerRefValue(builder, info, value, markerId);
   }

   private void produceMarkerRefValue(HTMLBuilder builder, MarkerRefInfo info, String value, String markerId) {
      // Empty text is not appended, and an href is added only when the reference asks for a
      // hyperlink and an id is known.
      if (value.length() > 0) {
         builder.appendText(info.getSpan(), value);
      }
      if (info.getMarker().isProduceHyperlink() && markerId != null) {
         builder.appendAttribute(info.getSpan(), "href", "#" + markerId);
      }
   }

   private String computeMarkerRefContent(AbstractMarkerRef markerRef, List<String> markerValues,
                                          AbstractValueFormat dataFormat, Language language) {
      // A SCRIPT operation always goes through the concat strategy, even for zero or one value;
      // otherwise no values give an empty string and one value is returned unchanged.
      boolean script = markerRef.getOperation() == MarkerOperation.SCRIPT;
      if (!script && markerValues.size() == 0) {
         return "";
      }
      if (!script && markerValues.size() == 1) {
         return markerValues.get(0);
      }
      ConcatStrategy concatStrategy;
      try {
         // The same format is passed for both format arguments. Any FormatterException, here or
         // during appending, makes the whole result an empty string.
         concatStrategy = ConcatStrategy.FACTORY.create(markerRef, dataFormat, dataFormat, language);
      } catch (FormatterException e) {
         return "";
      }
      for (int i = 0; i < markerValues.size(); i++) {
         try {
            // Each append receives the value's position and the total count.
            concatStrategy.append(markerValues.get(i), i, markerValues.size());
         } catch (FormatterException e) {
            return "";
         }
      }
      return concatStrategy.getResult();
   }

   /**
    * Returns the current count for the name and then increments it: the first call for "x" gives
    * "0" and the next "1". Counts last as long as this manager.
    */
   public String nextMarkerIndex(String name) {
      Integer value = mMarkerOccurences.get(name);
      if (value == null) {
         value = 0;
      }
      mMarkerOccurences.put(name, value + 1);
      return value.toString();
   }

}
