package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;

/**
 * A paragraph syntax element containing child {@link AtomMTextSyntax} and {@link ISyntaxElement} elements
 * regarding the same paragraph, implemented as {@link ComplexMTextSyntax} elements. The content of the paragraph
 * starts and ends without an empty line. The mandatory child (first child element) is the
 * {@link AbstractAtomAlignSyntax} with the paragraph alignment.
 */
public class ParagraphSyntax extends ComplexMTextSyntax {

 /**
  * The most recently added align child; null until one is added.
  */
 private AbstractAtomAlignSyntax mAlignmentCommand;


 /**
  * Creates a new ParagraphSyntax and sets the {@link AbstractAtomAlignSyntax} as first child.
  * The {@link #getSnippet()} of the {@link ParagraphSyntax} will be the snippet of the
  * {@link AbstractAtomAlignSyntax}.
  * @param parent the parent element
  * @param sourceCode the source code
  * @param alignment the alignment element of the paragraph
  */
 public ParagraphSyntax(ISyntaxElement parent, ISourceCode sourceCode, AbstractAtomAlignSyntax alignment) {
  super(parent, sourceCode);
  transferSnippet(alignment);
 }

 @Override
 public void childAdded(ISyntaxElement command){
  super.childAdded(command);
  // A later align child replaces the one stored earlier.
  if(command instanceof AbstractAtomAlignSyntax){
   mAlignmentCommand = (AbstractAtomAlignSyntax)command;
  }
 }

 /**
  * Returns the align of the paragraph if the {@link AbstractAtomAlignSyntax} is already added,
  * or ALIGN_NONE else.
  * @return the paragraph alignment
  */
 public ParagraphAlign getAlign(){
  // Falls back to ALIGN_NONE until an align child has been added.
  return mAlignmentCommand == null ? ParagraphAlign.ALIGN_NONE : mAlignmentCommand.getAlign();
 }

 /**
  * Returns the current lines of the text on the text syntax
  */
 public String[] getTextLines() {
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
  * Returns all line code elements of the paragraph. Text elements are returned as display texts without
  * modifying the text content.
  * @return all complete lines within the paragraph.
  */
 @Override
 public String toString() {
  // Each child is written on its own line ending in CRLF. Children that are not AtomMTextSyntax
  // are skipped.
  StringBuffer result = new StringBuffer();
  int cnt = getChildCount();
  for (int i=0; i<cnt; i++) {
   ISyntaxElement e = getChild(i);
   // This check must come before the AtomMTextSyntax branch: text lines are AtomMTextSyntax too,
   // and would otherwise go through generateLine.
   if(e instanceof AtomTextLineSyntax){
    result.append( (( AtomTextLineSyntax) e).getLineText());
    result.append("\r\n");
   }else if(e instanceof AtomMTextSyntax){
    result.append( (( AtomMTextSyntax) e).generateLine());
    result.append("\r\n");
   }
  }
  return result.toString();
 }

}
