/*
 * Marks the differences between a document and a reference document by editing the first
 * document's tree. Both trees have their for-each parts resolved and are then flattened into mixed
 * strings of element tags and per-span letter strings. A multi-level LCS diff compares the two
 * strings and passes its matches through a weighted cleanup and a chunk converter into
 * DiffChunkCollector. That collector inserts text found only in the reference as new styled spans
 * and splits out text found only in the first document into its own restyled span, tagging each
 * with a diff type. Language and the user, role and resource-loader contexts are in place for the
 * whole run, and edit failures are gathered and rethrown only after the contexts are popped.
 */
package de.dorrevia.mtext.tonic.domdiff;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.diff.propgroup.DOMDiffProperties;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.ElementSplitOperator;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.domdiff.string.IPositioned;
import de.dorrevia.mtext.tonic.domdiff.string.MTextElementTag;
import de.dorrevia.mtext.tonic.domdiff.string.MTextLetterString;
import de.dorrevia.mtext.tonic.domdiff.string.MTextPositionedLetter;
import de.dorrevia.mtext.tonic.domdiff.string.MTextWordCondenser;
import de.dorrevia.mtext.tonic.domdiff.string.ParTextVisitor;
import de.dorrevia.mtext.tonic.domdiff.string.Position;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.MultipleExceptions;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.diff.cleanup.AppendingLCSCleanupCollector;
import de.dorrevia.mtext.util.diff.collect.DiffLCSToChunkConverter;
import de.dorrevia.mtext.util.diff.collect.IDiffChunkCollector;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.multilevel.IDiffStringCondenser;
import de.dorrevia.mtext.util.diff.multilevel.MultiLevelDiff;
import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;
import de.dorrevia.mtext.util.diff.string.mixed.MixedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diffs DOM trees for differences and generates appropriate operations.
 * 
 */
public class DOMDiffUtil
{

  /**
   * Minimum common-subsequence weight handed to DOMLCSCleanupCollector, which weighs each letter
   * as 1 and each element tag as 100.
   */
  private static final int CLEANUP_MIN_WEIGHT = 4;

  /**
   * Text colour given to the spans that flushAdd inserts, together with strikeout.
   */
  private static final Color COLOR_DIFF_ADD = Color.fromRGBA(0xFF, 0x00, 0x00, 0xFF);

  /**
   * Text colour given to the spans that flushRemove restyles, together with bold.
   */
  private static final Color COLOR_DIFF_REMOVE = Color.fromRGBA(0x00, 0xC0, 0x00, 0xFF);

  /**
   * Single-entry role list used for the pushed UserRolesContext and for every split, delete and
   * insert call below that takes roles.
   */
  private static final String[] ALLOW_ALL_ROLES = new String[] { "_ALLOW_ALL_ROLE_" };

  /**
   * Adds differences between two documents.
   * 
   * @param document
   *          the document to add the diffs to
   * @param referenceDocument
   *          the document that is used as reference for the diffs
   * @param defaultLanguage
   *          the language that is used during diffing
   * @param user
   *          the current user infos
   * @param resourceLoader
   *          the resource loader for resolving data references
   * @throws OperationFailedException
   */
  public static void addDiffInfo(Root document, Root referenceDocument, Language defaultLanguage, UserInformation user, ResourceLoaderContext resourceLoader) throws OperationFailedException
  {
    // The language is set first because span item lengths and resolved data item text below are
    // measured with LanguageContext.get().
    LanguageContext.set(defaultLanguage);
    // The three contexts pushed here are popped in the finally block, so they are removed even
    // when resolving, conversion or diffing throws.
    ContextRegistry.getInstance().push(UserInformation.class, user);
    ContextRegistry.getInstance().push(UserRolesContext.class, new UserRolesContext(DOMDiffUtil.ALLOW_ALL_ROLES));
    ContextRegistry.getInstance().push(ResourceLoaderContext.class, resourceLoader);
    // Declared outside the try so rethrowExceptions can run after the contexts are popped; if the
    // try throws, that exception leaves the method instead.
    DiffChunkCollector chunkCollector;
    try
    {
      // For-each parts are resolved in both trees before flattening, so repeated content appears
      // as concrete elements in both strings.
      resolveAllForeachPart(document);
      resolveAllForeachPart(referenceDocument);
      MixedString<IPositioned> documentString = convertDocumentToMixedString(document);
      MixedString<IPositioned> referenceString = convertDocumentToMixedString(referenceDocument);
      // Chunk callbacks receive positions that index documentString as A and referenceString as B;
      // only A's document is edited.
      chunkCollector = new DiffChunkCollector(document, referenceDocument, documentString, referenceString);
      // Results flow from the LCS search into cleanup, then into this converter, which calls add,
      // remove and leaveUnchanged on chunkCollector.
      IDiffLCSCollector converter = new DiffLCSToChunkConverter(documentString.length(), referenceString.length(), chunkCollector);
      IDiffLCSCollector cleanup = new DOMLCSCleanupCollector(converter, DOMDiffUtil.CLEANUP_MIN_WEIGHT, documentString, referenceString);
      // Condensers for the successive diff levels: element tags compared by their content, then
      // words, then single items by identity.
      IDiffStringCondenser[] condensers = new IDiffStringCondenser[] { new MixedString.ObjectCondenser(new MTextElementTag.ContentComparator()), new MTextWordCondenser(), new MixedString.IdentityCondenser() };
      // The first document is modified through chunkCollector while the diff runs; the reference
      // tree is only read.
      MultiLevelDiff.findMultiLevelLCS(documentString, referenceString, cleanup, condensers);
    }
    finally
    {
      ContextRegistry.getInstance().pop(UserRolesContext.class);
      ContextRegistry.getInstance().pop(UserInformation.class);
      ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
    }
    // Failures in single chunk edits do not stop the diff; they surface here, a lone one as is and
    // several wrapped together.
    chunkCollector.rethrowExceptions();
  }

  /**
   * Cleanup collector whose weights make a matched element tag count as much as a hundred matched
   * letters.
   */
  private static class DOMLCSCleanupCollector extends AppendingLCSCleanupCollector<IPositioned>
  {

    private static final int CLEANUP_TAG_WEIGHT = 100;

    /**
     * Last element fetched, passed back into elementAt as its second argument on the next call.
     */
    private IPositioned element = null;

    public DOMLCSCleanupCollector(IDiffLCSCollector collector, int minCSWeight, MixedString<IPositioned> a, MixedString<IPositioned> b)
    {
      super(collector, minCSWeight, a, b, new MTextElementTag.ContentComparator());
    }

    /**
     * The weight depends only on the A side: 100 when the item at posA is an element tag, 1 for
     * anything else such as a letter.
     */
    protected int getElementWeight(int posA, int posB)
    {
      element = getStrA().elementAt(posA, this.element);
      return element instanceof MTextElementTag ? DOMLCSCleanupCollector.CLEANUP_TAG_WEIGHT : 1;
    }

  }

  /**
   * Applies diff chunks to document A; mModifiedSpans lets later chunks find their offsets after
   * earlier chunks have split spans.
   */
  private static class DiffChunkCollector implements IDiffChunkCollector
  {

    private final Root mDocumentA;

    private final MixedString<IPositioned> mA;

    private final MixedString<IPositioned> mB;

    /**
     * Maps each original span to the ordered list of pieces it has been split into, with the
     * original itself as the first entry.
     */
    private final HashMap<Span, List<Span>> mModifiedSpans = new HashMap<Span, List<Span>>();

    /**
     * Failures from flushAdd, flushRemove and checkResolvePartRefs, collected so one failing chunk
     * does not abort the rest.
     */
    private final List<OperationFailedException> mExceptions = new ArrayList<OperationFailedException>();

    public DiffChunkCollector(Root documentA, Root documentB, MixedString<IPositioned> a, MixedString<IPositioned> b)
    {
      mDocumentA = documentA;
      mA = a;
      mB = b;
    }

    /**
     * Throws nothing when no failure was collected; exactly one is thrown unchanged, two or more
     * are wrapped in a new exception.
     */
    public void rethrowExceptions() throws OperationFailedException
    {
      if (!mExceptions.isEmpty())
      {
        if (mExceptions.size() == 1) throw mExceptions.get(0);
        throw new OperationFailedException("DOM Diff preparation failed with multiple exceptions. ", new MultipleExceptions("DOM Diff preparation failed with multiple exceptions.", mExceptions));
      }
    }

    /**
     * An addition is anchored at A's position posA while its text comes from B: letters are
     * copied, each paragraph end tag becomes a '¶' marker and other tags are dropped, so B items
     * a, b, end-of-Par, c yield "ab¶c".
     */
    public void add(int posA, int posB, int length)
    {
      IPositioned start = mA.elementAt(posA, null);
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < length; ++i)
      {
        IPositioned obj = mB.elementAt(posB + i, null);
        if (obj instanceof MTextPositionedLetter) text.append(((MTextPositionedLetter) obj).getLetter());
        else if (obj instanceof MTextElementTag)
        {
          MTextElementTag e = (MTextElementTag) obj;
          if (e.getType() == AbstractNamedTag.TagType.END && e.getElement() instanceof Par) text.append('¶');
        }
      }
      flushAdd(start.getPosition(), text.toString());
    }

    /**
     * Descends through first children (start) or last children (end) until a Span is found. At a
     * leaf without one, a new span is built in the last paragraph passed, or, if none was passed,
     * in a new paragraph under the nearest Container ancestor; null when neither exists.
     */
    private Span findSpan(Element<?, ?> e, boolean start)
    {
      Par lastPar = null;
      while (e != null)
      {
        if (e instanceof Span) return (Span) e;
        if (e instanceof Par) lastPar = (Par) e;
        ElementList<?> children = e.getChildren();
        int size = children.size();
        if (size > 0)
        {
          e = start ? (Element) children.get(0) : (Element) children.get(size - 1);
          continue;
        }
        // Only when no paragraph was passed on the way down is one created, found by walking up
        // from the leaf.
        if (lastPar == null)
        {
          Element parent = e;
          while (parent != null)
          {
            if (parent instanceof Container)
            {
              Container container = (Container) parent;
              Par.Builder builder = Par.builder(container);
              // For an end position the new paragraph is placed after the container's last child.
              if (!start)
              {
                builder.setParent(container, container.getChildCount());
              }
              lastPar = builder.build();
              break;
            }
            parent = parent.getParent();
          }
        }
        break;
      }
      // Reached only when the descent ended without a span, so a fresh empty span is built in the
      // paragraph.
      if (lastPar != null) return Span.builder(lastPar).build();
      return null;
    }

    /**
     * Resolves part references, locates the span and the piece holding the offset, splits there,
     * inserts a new span carrying the added text and style, then turns each '¶' marker into a real
     * paragraph break.
     */
    private void flushAdd(Position current, String string)
    {
      checkResolvePartRefs(current);
      Span element = findSpan(current.getElement(), current.isElementStart());
      if (element == null)
      {
        Debug.message("Did not find a place to insert addition '" + string + "'", 3);
        return;
      }
      // Maps the original offset onto whichever piece of an already split span contains it.
      SplitPosition position = findSplitPosition(current.getInstance(), element, current.getOffset());
      ElementSplitOperator split = new ElementSplitOperator(mDocumentA.getRootPart().getDocument(), ALLOW_ALL_ROLES);
      TreePosition from = new TreePosition(position.mSpan, position.mOffset);
      Element par = element.getParent();
      try
      {
        // A non-text span item straddling the split offset is first replaced by its resolved text,
        // so the split can fall inside it.
        resolveDataItems(current.getInstance(), position.mSpan, position.mOffset);
        Operation splitSpan = split.splitSpan(from, current.getInstance());
        if (splitSpan != null)
        {
          splitSpan.execute(mDocumentA);
          // The second half lands directly after the split span in par; it is recorded after the
          // current piece so later offsets into the original span still resolve.
          Span span = (Span) par.getChildren().get(from.getLastChildIndex() + 1);
          position.mModified.add(position.mSpanIndex + 1, span);
        }
        Span newSpan = Span.builder(null).build();
        Text.builder(newSpan).setText(string).build();
        ElementOperator operator = new ElementOperator(mDocumentA.getRootPart().getDocument());
        int idx = from.getLastChildIndex();
        // Inserts after the first half when a split happened, or after the whole span at an
        // element end; at an element start with no split it goes before the span.
        if (splitSpan != null || !current.isElementStart()) ++idx;
        Operation insertElement = operator.insertElement(new TreePosition(par), (Element) newSpan, idx);
        insertElement.execute(mDocumentA);
        // The span at the split index supplies the style copied onto the new span before the diff
        // styling is applied.
        Span span = (Span) par.getChildren().get(from.getLastChildIndex());
        from = new TreePosition(newSpan);
        newSpan.changeStyle(from, span.getStyle()).execute(mDocumentA);
        FontStyleValue fontStyle = span.getStyle().getFontStyle();
        // Added text is shown struck out and never bold, the reverse of removed text.
        fontStyle = fontStyle.set(FontStyle.STRIKEOUT).clear(FontStyle.BOLD);
        changeSpanStyle(from, newSpan, TextFontProperties.FONT_STYLE, fontStyle);
        changeSpanStyle(from, newSpan, TextFontProperties.TEXT_COLOR, COLOR_DIFF_ADD);
        newSpan.getStyle().getLocalPropertyValues().put(DOMDiffProperties.DIFF_TYPE, DiffType.CONTENT_ADDED);
        // Markers are handled last to first so earlier indexes stay valid; for "ab¶c" a break is
        // inserted at index 3, moving "c" to a new paragraph, then the marker at index 2 is
        // deleted to the span end.
        for (int splitPar = string.lastIndexOf('¶'); splitPar > -1; splitPar = string.lastIndexOf('¶', splitPar - 1))
        {
          operator.insertParBreak(new TreePosition(newSpan, splitPar + 1), current.getInstance(), BreakType.NONE).execute(mDocumentA);
          newSpan.deleteEnd(new TreePosition(newSpan, splitPar), current.getInstance(), ALLOW_ALL_ROLES).execute(mDocumentA);
        }
      }
      catch (OperationFailedException e)
      {
        // Only this chunk is abandoned; the failure is kept for rethrowExceptions.
        mExceptions.add(e);
      }
    }

    /**
     * Only letters of A are removed, tags are skipped; consecutive letters in the same element are
     * grouped, so three letters in span X followed by two in span Y give flushRemove(X position,
     * 3) and flushRemove(Y position, 2).
     */
    public void remove(int posA, int posB, int length)
    {
      Position currentA = null;
      int flushLen = 0;
      for (int i = 0; i < length; ++i)
      {
        IPositioned objA = mA.elementAt(posA + i, null);
        if (objA instanceof MTextPositionedLetter)
        {
          Position pos = objA.getPosition();
          if (currentA == null || currentA.getElement() != pos.getElement())
          {
            if (currentA != null && flushLen > 0)
            {
              flushRemove(currentA, flushLen);
              flushLen = 0;
            }
            currentA = pos;
          }
          ++flushLen;
        }
      }
      if (currentA != null && flushLen > 0) flushRemove(currentA, flushLen);
    }

    /**
     * The piece of a possibly split span that contains a requested offset, its index in the piece
     * list, the offset within it, and that list.
     */
    private static class SplitPosition
    {

      private final Span mSpan;

      private final int mSpanIndex;

      private final int mOffset;

      private final List<Span> mModified;

      public SplitPosition(Span span, int spanIndex, int offset, List<Span> modified)
      {
        mSpan = span;
        mSpanIndex = spanIndex;
        mOffset = offset;
        mModified = modified;
      }

    }

    /**
     * The first call for a span registers it as its only piece and keeps the offset. Later calls
     * subtract piece lengths while the offset exceeds the current piece: pieces of lengths 4 and 6
     * with offset 7 give offset 3 in the second piece, while offset 4 stays at the end of the
     * first.
     */
    private SplitPosition findSplitPosition(AbstractPartInstance instance, Span span, int offset)
    {
      int spanIdx = 0;
      List<Span> modified = mModifiedSpans.get(span);
      if (modified == null)
      {
        modified = new ArrayList<Span>();
        modified.add(span);
        mModifiedSpans.put(span, modified);
      }
      else
      {
        spanIdx = modified.indexOf(span);
        for (int spanLen = span.length(instance); offset > spanLen; spanLen = span.length(instance))
        {
          offset -= spanLen;
          span = modified.get(++spanIdx);
        }
      }
      return new SplitPosition(span, spanIdx, offset, modified);
    }

    /**
     * Sums item lengths in the current language; a non-text item that strictly contains the offset
     * is swapped for a text item holding its resolved text. Stops once the running position passes
     * the offset.
     */
    private void resolveDataItems(AbstractPartInstance instance, Span span, int offset) throws OperationFailedException
    {
      int pos = 0;
      int idx = 0;
      for (SpanItem it : span.getItems())
      {
        int length = it.length(instance, LanguageContext.get());
        if (!(it instanceof Text))
        {
          if (pos < offset && pos + length > offset)
          {
            String text = it.resolveText(instance, LanguageContext.get());
            ComplexOperation op = new ComplexOperation(false);
            op.addOperation(span.deleteSpanItem(idx, instance, ALLOW_ALL_ROLES));
            op.addOperation(span.insertText(idx, text, instance, ALLOW_ALL_ROLES));
            op.execute(span);
          }
        }
        ++idx;
        pos += length;
        if (pos > offset) return;
      }
    }

    /**
     * Splits at the end offset first and then at the start, so the start piece and offset computed
     * beforehand still hold; the piece between the two splits is restyled.
     */
    private void flushRemove(Position current, int length)
    {
      checkResolvePartRefs(current);
      ElementSplitOperator split = new ElementSplitOperator(mDocumentA.getRootPart().getDocument(), ALLOW_ALL_ROLES);
      Span element = findSpan(current.getElement(), current.isElementStart());
      SplitPosition start = findSplitPosition(current.getInstance(), element, current.getOffset());
      // Both positions are computed before any split, from the same element and part instance.
      SplitPosition end = findSplitPosition(current.getInstance(), element, current.getOffset() + length);
      TreePosition from = new TreePosition(end.mSpan, end.mOffset);
      try
      {
        Element par = element.getParent();
        resolveDataItems(current.getInstance(), end.mSpan, end.mOffset);
        Operation splitSpan = split.splitSpan(from, current.getInstance());
        if (splitSpan != null)
        {
          splitSpan.execute(mDocumentA);
          Span span = (Span) par.getChildren().get(from.getLastChildIndex() + 1);
          end.mModified.add(end.mSpanIndex + 1, span);
        }
        // The end split only cut text after the start offset, so the start piece and offset need
        // no recomputing.
        from = new TreePosition(start.mSpan, start.mOffset);
        resolveDataItems(current.getInstance(), start.mSpan, start.mOffset);
        splitSpan = split.splitSpan(from, current.getInstance());
        Span span;
        if (splitSpan != null)
        {
          splitSpan.execute(mDocumentA);
          span = (Span) par.getChildren().get(from.getLastChildIndex() + 1);
          start.mModified.add(start.mSpanIndex + 1, span);
        }
        else
        {
          // Without a split the start lies on a piece boundary, and the piece at that index itself
          // begins the removed text.
          span = (Span) par.getChildren().get(from.getLastChildIndex());
        }
        FontStyleValue fontStyle = span.getStyle().getFontStyle();
        // Removed text is shown bold and never struck out, then recoloured and tagged as removed
        // content.
        fontStyle = fontStyle.set(FontStyle.BOLD).clear(FontStyle.STRIKEOUT);
        changeSpanStyle(from, span, TextFontProperties.FONT_STYLE, fontStyle);
        changeSpanStyle(from, span, TextFontProperties.TEXT_COLOR, DOMDiffUtil.COLOR_DIFF_REMOVE);
        span.getStyle().getLocalPropertyValues().put(DOMDiffProperties.DIFF_TYPE, DiffType.CONTENT_REMOVED);
      }
      catch (OperationFailedException e)
      {
        mExceptions.add(e);
      }
    }

    /**
     * A position inside part references (counter above zero) requires resolving the parts at that
     * element in A before editing; on failure the error is kept and the edit still proceeds.
     */
    private void checkResolvePartRefs(Position current)
    {
      if (current.getPartRefCounter() > 0)
      {
        PartResolveOperator resolve = new PartResolveOperator();
        try
        {
          resolve.resolveParts(mDocumentA.getRootPart().getDocument(), new TreePosition(current.getElement()), null);
        }
        catch (OperationFailedException e)
        {
          mExceptions.add(e);
        }
      }

    }

    /**
     * A null operation from changeStyleProperty is skipped; otherwise it is executed on document
     * A.
     */
    private <T, X extends PropertyGroup> void changeSpanStyle(TreePosition from, Span span, Property<T, X> property, T newValue) throws OperationFailedException
    {
      Operation changeStyleOp = span.changeStyleProperty(from, SpanStyle.FACTORY, property, newValue);
      if (changeStyleOp != null) changeStyleOp.execute(mDocumentA);
    }

    /**
     * Matched ranges need no edits.
     */
    public void leaveUnchanged(int posA, int posB, int length)
    {
      // nothing to do
    }

  }

  /**
   * Walks the tree with DOMWalker and wraps the visitor's flat list of tags and letter strings.
   */
  private static final MixedString<IPositioned> convertDocumentToMixedString(Root document)
  {
    MixedStringDOMVisitor visitor = new MixedStringDOMVisitor();
    new DOMWalker(visitor).run(document);
    List<IPositioned> resultList = visitor.getResultList();
    return new MixedString<IPositioned>(resultList);
  }

  /**
   * Each Span start becomes one MTextLetterString holding the span's collected text at the span's
   * position; every other begin and end tag, span ends included, is added unchanged.
   */
  private static class MixedStringDOMVisitor implements IDOMVisitor
  {

    private final List<IPositioned> mResultList = new ArrayList<IPositioned>();

    private final ParTextVisitor mTextCollector = new ParTextVisitor();

    public List<IPositioned> getResultList()
    {
      return mResultList;
    }

    public void beginElement(MTextElementTag elementTag)
    {
      if (elementTag.getElement() instanceof Span)
      {
        // The span's part instance is pushed so its text is collected in that instance, and popped
        // in finally even on failure.
        mTextCollector.getCurrentInstancePath().push(elementTag.getInstance());
        try
        {
          elementTag.getElement().accept(mTextCollector, null);
        }
        catch (DOMVisitorException e)
        {
          // ignored, the text collected so far is still added
        }
        finally
        {
          mTextCollector.getCurrentInstancePath().pop();
        }
        mResultList.add(new MTextLetterString(elementTag.getPosition(), mTextCollector.getResult()));
        // The collector is reused for every span, so it is cleared after each result is taken.
        mTextCollector.clean();
      }
      else
      {
        mResultList.add(elementTag);
      }
    }

    public void endElement(MTextElementTag tag)
    {
      mResultList.add(tag);
    }

    public void finish()
    {
      // nothing to do
    }

  }

  /**
   * Collects every part that has a for-each during a full visit and resolves them only afterwards,
   * so the tree is not changed while it is traversed.
   */
  private static void resolveAllForeachPart(Root root) throws OperationFailedException
  {
    final ArrayList<Part> toResolve = new ArrayList<Part>();
    DOMVisitorAdapter foreachSearch = new DOMVisitorAdapter(false, null)
    {

      @Override
      protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) throws DOMVisitorException
      {
        if (element.hasForEach())
        {
          toResolve.add(element);
        }
        return super.partStart(visitor, element, userData);
      }
    };
    try
    {
      root.accept(foreachSearch, null);
    }
    catch (DOMVisitorException e)
    {
      // Visitor failures reach callers as OperationFailedException with the same message.
      throw new OperationFailedException(e.getMessage(), e);
    }
    PartResolveOperator op = new PartResolveOperator();
    Document doc = root.getRootPart().getDocument();
    for (Part part : toResolve)
    {
      TreePosition pos = new TreePosition(part);
      op.resolveParts(doc, pos, null);
    }
  }
}
