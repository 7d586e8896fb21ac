package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.ArrayList;

/**
 * A {@link ComplexMTextSyntax} implementation supporting only the Model Specific Dialog Block (DSC=PREVIEW)
 * MText Syntax. It consists of a first child of the {@link AtomEojSyntax} type, a first
 * {@link AtomDscTextSyntax} with DSC=BEG, a second {@link AtomDscTextSyntax} with DSC=END,
 * {@link AtomTextLineSyntax} elements for the dialog text text lines and
 * {@link AtomDscTextHintSyntax} elements for the dialog text hint lines.
 * The element order is defined by the {@link #sort()} implementation, especially the
 * {@link #setInsertionProperties(AtomMTextSyntax, AtomMTextSyntax)} method.
 */
public class ModelPreviewSyntax extends ComplexMTextSyntax {

 /**
  * Holds only the EOJ and DSC children, in the order they were added, so lookups need not scan all
  * children. It is kept in step with childAdded and childRemoved.
  */
 private ArrayList<ISyntaxElement> mMainSyntaxElements = new ArrayList<ISyntaxElement>();

 /**
  * Creates a new model preview syntax with the given {@link ISourceSnippet}. The {@link ISourceSnippet}
  * will provide the user data (always null for {@link ComplexMTextSyntax} elements) and the source code
  * for the whole Model Specific Dialog Block.
  * @see {@link AbstractRecursiveMTextSyntax#AbstractRecursiveMTextSyntax(ISyntaxElement, ISourceSnippet)}
  * @param parent the parent elements
  * @param snippet the snippet with the line source code.
  */
 public ModelPreviewSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
  super(parent, snippet);
 }

 /**
  * Creates a new model preview syntax with the given {@link ISourceCode}. The {@link ISourceCode} will provide
  * the snippet used by the {@link AbstractAtomicMTextSyntax} elements for getting the line tag and group
  * and a user data element.
  * @see {@link AbstractRecursiveMTextSyntax#AbstractRecursiveMTextSyntax(ISyntaxElement, ISourceCode)}
  * @param parent the parent elements
  */
 public ModelPreviewSyntax(ISyntaxElement parent, ISourceCode sourceCode) {
  super(parent, sourceCode);
 }

 /**
  * Additionally checks and saves the line if it is a Dialog Block element.
  * @param command the new Child to check
  * @see {@link AbstractRecursiveMTextSyntax#childAdded(ISyntaxElement)}
  */
 @Override
 protected void childAdded(ISyntaxElement command) {
  super.childAdded(command);
  if(command instanceof AtomDscTextSyntax) {
   mMainSyntaxElements.add(command);
  }else if (command instanceof AtomEojSyntax){
   mMainSyntaxElements.add(command);
  }
 }

 /**
  * Additionally removes the line from the matching collections.
  * @see {@link AbstractRecursiveMTextSyntax#childRemoved(ISyntaxElement)}
  */
 @Override
 protected void childRemoved(ISyntaxElement command) {
  super.childRemoved(command);
  if(command instanceof AtomDscTextSyntax) {
   mMainSyntaxElements.remove(command);
  }else if (command instanceof AtomEojSyntax){
   mMainSyntaxElements.remove(command);
  }
 }

 private AtomEojSyntax findEoj() {
  int cnt = mMainSyntaxElements.size();
  for (int i=0; i<cnt; i++) {
   ISyntaxElement syntaxElement = mMainSyntaxElements.get(i);
   if (syntaxElement instanceof AtomEojSyntax) {
    return (AtomEojSyntax)syntaxElement;
   }
  }
  return null;
 }

 /**
  * Returns the first DSC element whose isBegin() equals the flag: true gives BEG, false gives END.
  */
 private AtomDscTextSyntax findDscText(boolean begin) {
  int cnt = mMainSyntaxElements.size();
  for (int i=0; i<cnt; i++) {
   ISyntaxElement syntaxElement = mMainSyntaxElements.get(i);
   if (syntaxElement instanceof AtomDscTextSyntax) {
    AtomDscTextSyntax result = (AtomDscTextSyntax)syntaxElement;
    if (result.isBegin() == begin) {
     return result;
    }
   }
  }
  return null;
 }

 @Override
 public void sort() {
  // top is the next slot at the head. EOJ goes to slot 0, then BEG to the slot after it.
  int top = 0;
  AtomEojSyntax eoj = findEoj();
  if (eoj != null) {
   top = moveToTop(eoj, top);
  }
  AtomDscTextSyntax begin = findDscText(true);
  if (begin != null) {
   top = moveToTop(begin, top);
  }
  AtomDscTextSyntax end = findDscText(false);
  if (end != null) {
   // END is moved to the last position unless it is already last or is not a child.
   int idx = indexOf(end);
   if (idx > -1 && idx < getChildCount() - 1) {
    moveChild(idx, getChildCount()-1);
   }
  }
  // Each text or hint line is inserted after the tag of the element just before it. This chains
  // the generated source into child order.
  if (begin != null) {
   AtomMTextSyntax prev = begin;
   for (int i=0; i<getChildCount(); i++) {
    // Every child is cast to AtomMTextSyntax, so a child of any other type throws
    // ClassCastException.
    AtomMTextSyntax next = (AtomMTextSyntax)getChild(i);
    if (next instanceof AtomTextLineSyntax ||
        next instanceof AtomDscTextHintSyntax) {
     setInsertionProperties(next, prev);
    }
    // prev follows every child, not only text and hint lines.
    prev = next;
   }
  }
 }

 private void setInsertionProperties(AtomMTextSyntax current, AtomMTextSyntax prev) {
  current.setInsertAt(InsertionPoint.AFTER_SOURCE_TAG);
  current.setInsertionTag(prev.getTag());
 }

 private int moveToTop(ISyntaxElement child, int top) {
  int idx = indexOf(child);
  // An element is only moved forward. top still advances when the element already sits before it.
  if (idx > top) {
   moveChild(idx, top);
  }
  top++;
  return top;
 }

 /**
  * Returns the current text lines on the model preview syntax, without the metadata .BEG, .END etc.
  */
 public String[] getPreviewText(){
  int cnt = getChildCount();
  ArrayList<String> result = new ArrayList<String>();
  for (int i=0; i<cnt; i++) {
   ISyntaxElement e = getChild(i);
   if(e instanceof AtomTextLineSyntax){
    result.add(( (AtomTextLineSyntax) e).getLineText());
   }
  }
  return result.toArray(new String[result.size()]);
 }

 /**
  * Returns the current hint lines on the model preview syntax, without the metadata .BEG, .END etc.
  */
 public String[] getPreviewHint(){
  int cnt = getChildCount();
  ArrayList<String> result = new ArrayList<String>();
  for (int i=0; i<cnt; i++) {
   ISyntaxElement e = getChild(i);
   if(e instanceof AtomDscTextHintSyntax){
    result.add(( (AtomDscTextHintSyntax) e).getDescription());
   }
  }
  return result.toArray(new String[result.size()]);
 }

 /**
  * Updates the hint lines in the ModelPreview but doesn't change the text lines.
  * Surplus original hint lines are removed.
  * If the lines array contains more lines than original hint lines, the new hint lines are added
  * behind the last updated hint line.
  * If both the new hint lines and the text lines are empty, all children are removed.
  * @param lines array of strings that will replace the hint preview lines
  */
 public void setPreviewHint(String[] lines){
  // Runs before the emptiness check, so the framing elements just created are removed again if
  // both parts are empty.
  ensureMainSyntaxElements();
  int cnt = getChildCount();
  int lineIdx = 0;
  int childIdx = 0;
  // With no existing hints, new hints are inserted starting at index 1.
  int lastPreviewHintIdx = 0;
  if(removeAllChildrenIfBothPreviewDataAreEmpty(lines, getPreviewText())){
   return;
  }
  if(lines == null){
   lines = new String[0];
  }
  // Update the old hint texts
  for(; lineIdx < lines.length && childIdx < cnt; childIdx++) {
   ISyntaxElement e = getChild(childIdx);
   if(e instanceof AtomDscTextHintSyntax){
    // replace the hint text line
    ((AtomDscTextHintSyntax) e).setDescription(lines[lineIdx]);
    lineIdx++;
    lastPreviewHintIdx = childIdx;
   }
  }
  // If more old hint text lines exists as new hint lines are existing, remove these hint lines
  for(int i=cnt-1; i>=childIdx; i--){
   ISyntaxElement e = getChild(i);
   if(e instanceof AtomDscTextHintSyntax){
    remove(e, true);
   }
  }
  // New hint generates some new hint lines
  for(int i = lineIdx; i < lines.length; i++){
   ISyntaxElement previewHintAtom = new AtomDscTextHintSyntax(this, getSnippet(), lines[i]);
   // New hints take consecutive positions after the last updated hint, keeping the order of lines.
   lastPreviewHintIdx++;
   addChild(lastPreviewHintIdx, previewHintAtom);
  }
  fullUpdate();
 }


 /**
  * Updates the text lines in the ModelPreview but doesn't change the hint lines.
  * Surplus original text lines are removed.
  * If the lines array contains more lines than original text lines, new text lines are added.
  * If both the new text lines and the hint lines are empty, all children are removed.
  * @param lines array of strings that will replace the text preview lines
  */
 public void setPreviewText(String[] lines){
  ensureMainSyntaxElements();
  int cnt = getChildCount();
  int lineIdx = 0;
  int childIdx = 0;
  if(removeAllChildrenIfBothPreviewDataAreEmpty(lines, getPreviewHint())){
   return;
  }
  if(lines == null){
   lines = new String[0];
  }
  // Update the old dialog texts
  for(; lineIdx < lines.length && childIdx < cnt; childIdx++) {
   ISyntaxElement e = getChild(childIdx);
   if(e instanceof AtomTextLineSyntax){
    // replace the dialog text line
    ((AtomTextLineSyntax) e).setLineText(lines[lineIdx]);
    lineIdx++;
   }
  }
  // If more old dialog text lines exists as new text lines are existing, remove these text lines
  for(int i=cnt-1; i>=childIdx; i--){
   ISyntaxElement e = getChild(i);
   if(e instanceof AtomTextLineSyntax){
    remove(e, true);
   }
  }
  // New text generates some new lines
  for(int i = lineIdx; i < lines.length; i++){
   new AtomTextLineSyntax(this, getSnippet(), lines[i]);
  }
  fullUpdate();
 }

 private boolean removeAllChildrenIfBothPreviewDataAreEmpty(String[] changedLines, String[] otherPreviewData) {
  boolean areChildrenRemoved = false;
  // True only when both arrays are null or empty. Every child is then removed, including EOJ, BEG
  // and END.
  if(isEmpty(changedLines)){
   if(isEmpty(otherPreviewData)){
    // both data parts are empty so all children be removed if there are children
    while(getChildCount() > 0){
     remove(getChild(0), true);
    }
    areChildrenRemoved = true;
    return areChildrenRemoved;
   }
  }
  return areChildrenRemoved;
 }

 private void ensureMainSyntaxElements() {
  if (findEoj() == null) {
   new AtomEojSyntax(this, getSnippet());
  }
  if (findDscText(true) == null) {
   AtomDscTextSyntax dsc = new AtomDscTextSyntax(null, getSnippet(), true);
   dsc.setParent(this);
  }
  if (findDscText(false) == null) {
   new AtomDscTextSyntax(this, getSnippet(), false);
  }
 }

 /**
  * A null array counts as empty.
  */
 public boolean isEmpty(String[] array){
  boolean isEmpty = true;
  if(array != null && array.length > 0){
   isEmpty = false;
  }
  return isEmpty;
 }

}
