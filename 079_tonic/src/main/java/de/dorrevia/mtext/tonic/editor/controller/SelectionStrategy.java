/*
 * Contract for a selection strategy: it evaluates and continues a selection between caret
 * positions, handles a start and end caret, reports the selected paragraphs, spans, views and
 * content views, removes the selection (with an overload taking an int offset) and returns a name.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.List;

interface SelectionStrategy
{
  void evaluateSelection(CaretPosition startCaret, CaretPosition endCaret, boolean ignoreLineFeeds, String testDescription);
  void continueInSelection(TreePosition start, CaretPosition startCaret, TreePosition end, CaretPosition endCaret);
  void handleSelection(CaretPosition start, CaretPosition end);
  List<Par> getSelectedPars(TextSelection selection);
  List<Span> getSelectedSpans(TextSelection selection, boolean spNeeded);
  List<ParentedView> getSelectedViews();
  List<ContentView> getSelectedContentViews();
  void removeSelection();
  void removeSelection(int offset);
  String name();
}
