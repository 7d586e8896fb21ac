/*
 * Converts paragraph content and its per-language translations into simple markup strings for CSV
 * export, and rebuilds the translations from such strings on import. On export, a visitor reaches
 * every Par, including those inside part-ref extensions. encodeSpanItems turns the default
 * children and each translation into SimpleMarkupNode trees, then serialises them. On import, each
 * paragraph's default content is encoded the same way and used as a key into the CSV entries,
 * which are grouped by default content. A matching entry replaces, deletes or creates
 * translations, rebuilding them from copies of elements collected in ParagraphResources.
 * Afterwards, keys that were matched less often than they occur are reported.
 */
package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.multilingual.CSVTranslationEntry.TranslationPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * MultilingualEngine is able to extract translations from Tonic document to CSV and back.
 * 
 */
public class MultilingualEngine {

  /** Prefix for a synthetic translation. */
  public static final String TRANSLATE_PREFIX = "TRANSLATE:";

  /** Adapter to also get into extensions of part refs. */
  private static class DOMVisitorAdapterWithExtensions extends DOMVisitorAdapter {

    /**
     * Each adapter instance gets its own fresh PartInstancePath.
     */
    public DOMVisitorAdapterWithExtensions() {
      super(false, new PartInstancePath());
    }

    @Override
    protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
      // Visits the extensions of a part ref with the same visitor before the ref's normal
      // handling, so paragraphs held in extensions are reached too.
      for (Extension ext : (Iterable<Extension>) element.getExtensions()) {
        ext.accept(visitor, userData);
      }
      return super.partRefStart(visitor, element, userData);
    }
  }

  /**
   * Extract all translations from the given root (the complete DOM tree is searched).
   * @param root is is searched.
   * @param resourceKey is assigned to each translation.
   * @return list of translations
   */
  public List<CSVTranslationEntry> extractTranslations(Element<?,?> root, String resourceKey) throws DOMVisitorException {
    // Entries are added in visit order, one per translatable paragraph.
    final List<CSVTranslationEntry> entryList = new ArrayList<>();

    DOMVisitorAdapter domVisitor = new DOMVisitorAdapterWithExtensions() {
      @Override
      public DOMVisitorResult visitParStart(Par element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
        CSVTranslationEntry e = extractTranslation(element, resourceKey);
        if (e != null) {
          entryList.add(e);
        }
        // The paragraph's content is fully encoded by extractTranslation, so the visitor does not
        // descend into it.
        return DOMVisitorResult.SKIP_CHILDREN;
      }
    };

    root.accept(domVisitor, null);

    return entryList;
  }

  /**
   * Returns null when the default content has neither non-blank text nor a push button, so such
   * paragraphs produce no CSV row.
   */
  private CSVTranslationEntry extractTranslation(Par par, String resourceKey) throws DOMVisitorException {
    ItemList<Translation> translations = par.getTranslations();
    Encoded defaultEncoded = encodeSpanItems(par.getChildren());

    if (!defaultEncoded.mHasSomethingToTranslate) {
      return null;
    }

    List<Encoded> encodedTranslations = new ArrayList<>();
    String rootStyle = defaultEncoded.getRootStyleOrNull();
    // The root is dropped only if every version is a single span with the same identifier. For
    // example, if the default and two translations each consist of one span "x", all three are
    // written without it. If one translation is plain text, the flag turns false and every string
    // keeps its wrapper.
    boolean rootStyleMatches = rootStyle != null;
    for (int i = 0; i < translations.size(); i++) {
      Translation translation = translations.get(i);
      Encoded encoded = encodeSpanItems(translation.getChildren());
      encodedTranslations.add(encoded);
      // check if all root styles are equal
      if (rootStyleMatches && rootStyle != null) {
        // Once a mismatch sets the flag to false, later translations are no longer compared.
        rootStyleMatches = rootStyle.equals(encoded.getRootStyleOrNull());
      }
    }

    List<TranslationPair> translationPairList = new ArrayList<>();
    for (int i = 0; i < translations.size(); i++) {
      Translation translation = translations.get(i);
      Encoded encoded = encodedTranslations.get(i);
      String lang = translation.getLanguage().toString();
      // The same flag is used for the default and every translation, so all strings of one row are
      // encoded consistently.
      String content = encoded.asString(rootStyleMatches);
      // A translation also counts as outdated when its whole content is an optional leading brace
      // group, then word characters, then TRANSLATE_PREFIX and any rest. Both "TRANSLATE:Hello"
      // and "abcTRANSLATE:x" match this.
      boolean outdated = (translation.getOutdated() != null && translation.getOutdated())
          || content.matches("(\\{.+\\})?\\w*"+TRANSLATE_PREFIX+".*");
      TranslationPair pair = new TranslationPair(lang, content, outdated);
      translationPairList.add(pair);
    }

    // The default content is encoded after the loop because rootStyleMatches depends on all
    // translations.
    String defaultContent = defaultEncoded.asString(rootStyleMatches);

    return new CSVTranslationEntry(resourceKey, defaultContent, translationPairList);
  }

  /** Access to all encoded span items in one Par. */
  private static class Encoded {
    /**
     * Top-level nodes from the builder; they are assigned only after the whole child list has been
     * visited.
     */
    List<SimpleMarkupNode> mNodes;
    /**
     * Set by a text item with non-whitespace content or by any push button.
     */
    boolean mHasSomethingToTranslate;

    /**
     * Yields an identifier only when there is exactly one top-level node and it is a Span;
     * otherwise it yields null.
     */
    String getRootStyleOrNull() {
      if (mNodes.size() == 1) {
        SimpleMarkupNode simpleMarkupNode = mNodes.get(0);
        if (simpleMarkupNode instanceof SimpleMarkupNode.Span) {
          return ((SimpleMarkupNode.Span) simpleMarkupNode).getIdentifier();
        }
      }
      return null;
    }

    /**
     * With skipRoot set and a single Block node, only the block's children are encoded and the
     * wrapper itself is left out.
     */
    String asString(boolean skipRoot) {
      if (skipRoot && mNodes.size() == 1) {
        SimpleMarkupNode simpleMarkupNode = mNodes.get(0);
        if (simpleMarkupNode instanceof SimpleMarkupNode.Block) {
          return SimpleMarkup.encode(((SimpleMarkupNode.Block) simpleMarkupNode).getChildren());
        }
      }
      return SimpleMarkup.encode(mNodes);
    }

  }

  /**
   * Iterate over all SpanItem of a list of ParChild. Build a simple markup string.
   * @param children to encode.
   * @return encoded output.
   */
  private static Encoded encodeSpanItems(ElementList<ParChild> children) throws DOMVisitorException {
    // Maps DOM items onto builder callbacks; the start/end callbacks are each called once before
    // and once after the wrapped content.
    Encoded encoded = new Encoded();
    SimpleMarkupDOMBuilder builder = new SimpleMarkupDOMBuilder();

    DOMVisitorAdapter domVisitor = new DOMVisitorAdapter(false, new PartInstancePath()) {
      @Override
      public DOMVisitorResult visitParPartStart(ParPart element, @SuppressWarnings("rawtypes") Map userData) {
        // A part whose identifier cannot be resolved adds no Part node, but its children are still
        // visited and land at the enclosing level.
        String identifier = TonicParPartUtils.resolveIdentifier(element);
        if (identifier != null) {
          builder.onPartStart(identifier);
        }
        return DOMVisitorResult.CONTINUE;
      }

      @Override
      public DOMVisitorResult visitParPartEnd(ParPart element, DOMVisitorResult currentResult) {
        // Resolves the identifier again so that an end call is made only where a start call was
        // made, keeping the builder balanced.
        String identifier = TonicParPartUtils.resolveIdentifier(element);
        if (identifier != null) {
          builder.onPartEnd();
        }
        return DOMVisitorResult.CONTINUE;
      }

      @Override
      public DOMVisitorResult visitParPartRefStart(ParPartRef element, @SuppressWarnings("rawtypes") Map userData) {
        // a part ref is encoded as a plain reference, its content is not visited
        builder.onRef("part", null);
        // On import, this unnamed reference is rebuilt by copying the ParPartRef that the
        // resources return for an empty key.
        return DOMVisitorResult.SKIP_CHILDREN;
      }

      @Override
      public DOMVisitorResult visitSpanStart(Span element, @SuppressWarnings("rawtypes") Map userData) {
        String identifier = TonicSpanUtils.resolveSpanIdentifier(element);
        if (identifier != null) {
          builder.onSpanStartEnd(identifier);
        }
        // Span items are encoded directly rather than through the visitor; SKIP_CHILDREN keeps
        // them from being encoded a second time.
        encodeSpans(element.getItems());
        if (identifier != null) {
          builder.onSpanStartEnd(identifier);
        }
        return DOMVisitorResult.SKIP_CHILDREN;
      }

      private void encodeSpans(ItemList<SpanItem> items) {
        for (int i = 0; i < items.size(); i++) {
          encodeSpan(items.get(i));
        }
      }

      private void encodeSpan(SpanItem item) {
        if (item instanceof Text) {
          String text = ((Text) item).getText();
          builder.onText(text);
          // Whitespace-only text is still encoded, but it does not make the paragraph
          // translatable.
          if (!text.trim().isEmpty()) {
            encoded.mHasSomethingToTranslate = true;
          }
        } else if (item instanceof MarkerRef) {
          builder.onRef("marker", ((MarkerRef) item).getName());
        } else if (item instanceof NoteRef) {
          builder.onRef("note", ((NoteRef) item).getId());
        } else if (item instanceof MarkerNumberingRef) {
          builder.onRef("numbering", ((MarkerNumberingRef) item).getName());
        } else if (item instanceof MarkerPageRef) {
          builder.onRef("page", ((MarkerPageRef) item).getName());
        } else if (item instanceof PageNumber) {
          PageNumber pageNumber = (PageNumber) item;
          // The position is written only when it is set and differs from the default. On import,
          // an empty name is turned back into a null position.
          String position = (pageNumber.getPosition() != null && pageNumber.getPosition() != PageNumber.DEFAULT_POSITION) ?
              pageNumber.getPosition().toString() : null;
          builder.onRef("PAGE_NUMBER", position);
        } else if (item instanceof PageCount) {
          builder.onRef("PAGE_COUNT", null);
        } else if (item instanceof Marker) {
          Marker marker = (Marker) item;
          // The marker name brackets the marker's items, which are encoded recursively.
          builder.onMarkerStartEnd(marker.getName());
          encodeSpans(marker.getItems());
          builder.onMarkerStartEnd(marker.getName());
        } else if (item instanceof Data) {
          builder.onData(((Data) item).getExpression());
        } else if (item instanceof InlinePushButton) {
          InlinePushButton button = (InlinePushButton) item;
          builder.onFieldStartEnd("button", button.getFieldId());
          // The button title is encoded as text between the brackets, or as empty text when there
          // is none. It counts as translatable even if it is empty.
          builder.onText(button.getTitle() != null ? button.getTitle().getValue() : "");
          builder.onFieldStartEnd("button", button.getFieldId());
          encoded.mHasSomethingToTranslate = true;
        } else if (item instanceof InlineRadioButton) {
          builder.onFieldStartEnd("radio", ((InlineRadioButton) item).getGroupId());
        } else if (item instanceof InlineField) {
          builder.onFieldStartEnd("field", ((InlineField) item).getFieldId());
        } else if (item instanceof InlineImage) {
          builder.onFieldStartEnd("image", ((InlineImage) item).getUri());
        } else if (item instanceof InlineSignature) {
          builder.onFieldStartEnd("signature", ((InlineSignature) item).getFieldId());
        } else {
          // Any other span item type aborts the whole encoding with an unchecked exception.
          throw new UnsupportedOperationException(""+item.getClass());
        }
      }
    };

    // Each child is visited on its own, because the list itself is not a visitable element.
    for (ParChild child : children) {
      child.accept(domVisitor, null);
    }

    encoded.mNodes = builder.build();

    return encoded;
  }

  /**
   * Import translations from CSV into the DOM tree.
   * @param root element of the document tree.
   * @param entries list of translations.
   * @param problemReporter for problem notification.
   */
  public void importTranslations(Element<?,?> root, List<CSVTranslationEntry> entries, ProblemReporter<?> problemReporter) {
    // Groups the entries by default content. LinkedHashMap keeps CSV order for the final report.
    Map<String, TranslationWrapper> map = new LinkedHashMap<>();

    // put translations in a hash map for fast access
    for (CSVTranslationEntry entry : entries) {
      // Duplicate default contents share one wrapper. For example, two entries A and B with the
      // same default give a queue [A, B] and mToUse 2.
      TranslationWrapper wrapper = map.computeIfAbsent(entry.getDefaultContent(), s -> new TranslationWrapper());
      wrapper.mQueue.add(entry);
      wrapper.mToUse++;
    }

    DOMVisitorAdapter domVisitor = new DOMVisitorAdapterWithExtensions() {
      // One-based number of the paragraph being visited, passed to the problem reporter.
      private int mCounter = 0;

      @Override
      public DOMVisitorResult visitParStart(Par par, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {
        mCounter++;
        Encoded defaultEncoded = encodeSpanItems(par.getChildren());

        // The key with the root span stripped is tried first, because export strips it when all
        // versions share it. If that fails, the full string is tried and no root style is
        // reapplied.
        String rootStyle = defaultEncoded.getRootStyleOrNull();
        boolean skipRoot = rootStyle != null;
        TranslationWrapper translation = map.get(defaultEncoded.asString(skipRoot));
        if (translation == null && skipRoot) {
          skipRoot = false;
          translation = map.get(defaultEncoded.asString(skipRoot));
        }

        if (translation != null && !translation.mQueue.isEmpty()) {
          // there is a translation that should be used for this paragraph
          CSVTranslationEntry entry = translation.mQueue.poll();
          translation.mToUse--;
          if (translation.mQueue.isEmpty()) {
            // this entry is used last, so add it again, if it occurs even more often,
            // it will be used again
            translation.mQueue.add(entry);
          }
          try {
            // The root style is passed only when the stripped key matched, so the decoded content
            // is wrapped in it again.
            regenerateTranslations(par, entry, skipRoot ? rootStyle : null);
          } catch (OperationFailedException | DOMVisitorException e) {
            // A failure in one paragraph is reported with its number and traversal continues with
            // the next paragraph.
            problemReporter.parUpdateError(mCounter, entry.getDefaultContent(), e.getMessage());
          }
          return DOMVisitorResult.SKIP_CHILDREN;
        }

        // Paragraphs without a matching entry are left unchanged.
        return DOMVisitorResult.SKIP_CHILDREN;
      }
    };
    try {
      root.accept(domVisitor, null);
    } catch (DOMVisitorException e) {
      // A visitor exception ends the traversal, but the unused-key check below still runs.
      problemReporter.unexpectedError(e);
    }

    // now check for entries in the hash map that have been used less times than they are occuring in the hash map
    for (Map.Entry<String,TranslationWrapper> e : map.entrySet()) {
      // A positive count means fewer paragraphs matched this key than there were CSV entries for
      // it.
      if (e.getValue().mToUse > 0) {
        // Keys longer than 20 characters are cut to 20 and marked with "..." for the report.
        String k = e.getKey().length() > 20 ? e.getKey().substring(0, 20) + "..." : e.getKey();
        problemReporter.translationKeyNotFound(k);
      }
    }

  }

  @SuppressWarnings("deprecation")
  private void regenerateTranslations(Par par, CSVTranslationEntry translationEntry, String rootStyle) throws OperationFailedException, DOMVisitorException {
    // Indexes the entry's pairs by language code. Collectors.toMap throws IllegalStateException if
    // one entry holds the same language twice.
    Map<String, TranslationPair> parTranslations = translationEntry.getTranslations().stream()
        .collect(Collectors.toMap(x -> x.getLang(), x -> x));
    // Holds the pairs not yet matched to an existing translation, in CSV order; whatever remains
    // is created afterwards.
    Set<TranslationPair> translationsToUpdate = new LinkedHashSet<>(translationEntry.getTranslations());
    // Resources are collected from the paragraph before any translation changes, so its elements
    // can serve as copy templates.
    ParagraphResources paragraphResources = ParagraphResources.fromPar(par);

    // Iterates over a copy because removeTranslation changes the list during the loop.
    for (Translation translation : new ArrayList<Translation>(par.getTranslations().asList())) {
      String lang = translation.getLanguage().toString();
      TranslationPair t = parTranslations.getOrDefault(lang, null);
      if (t != null) {
        // update existing translation
        regenerateTranslation(translation, t, rootStyle, paragraphResources);
        translationsToUpdate.remove(t);
        // the content of this translation has been replaced
        translation.notifyTranslationChanged(false);
      } else {
        // delete the translation
        Operation operation = par.removeTranslation(translation.getLanguage());
        operation.execute(par);
      }
    }
    // create the remaining translations
    for (TranslationPair t : translationsToUpdate) {
      Language language = Language.fromString(t.getLang());
      // The new translation is created with empty text and then cleaned, so that only the
      // generated content remains.
      Operation operation = par.addTranslation(language, "");
      operation.execute(par);
      Translation translation = par.getTranslation(language);
      cleanup(translation);
      regenerateTranslation(translation, t, rootStyle, paragraphResources);
    }
  }

  private void regenerateTranslation(Translation translation, TranslationPair translationPair, String rootStyle, ParagraphResources parResources) throws OperationFailedException, DOMVisitorException {
    // Adds the translation's own elements to the paragraph resources before cleanup deletes them,
    // so they can still be copied back.
    ParagraphResources translationResources = ParagraphResources.copyAndAdd(parResources, translation);

    // wipe out all children -- we will only reuse the resources
    cleanup(translation);

    List<SimpleMarkupNode> nodes = SimpleMarkup.decode(translationPair.getContent());

    // Re-wraps the decoded nodes in the root span that export stripped.
    if (rootStyle != null) {
      SimpleMarkupNode.Span root = new SimpleMarkupNode.Span(rootStyle);
      root.getChildren().addAll(nodes);
      nodes = Collections.singletonList(root);
    }

    generate(translation, translationResources, nodes);
  }

  /**
   * Consecutive inline nodes share one span, created on demand. Any part, part ref or span resets
   * it, so Text, Data, Part, Text becomes span[Text, Data], the part, then span[Text].
   */
  private void generate(ParElement parent, ParagraphResources translationResources, List<SimpleMarkupNode> nodes) throws OperationFailedException {
    Span span = null;
    for (SimpleMarkupNode markupNode : nodes) {
      if (markupNode instanceof SimpleMarkupNode.Text
        || markupNode instanceof SimpleMarkupNode.Data
        || markupNode instanceof SimpleMarkupNode.Ref && !((SimpleMarkupNode.Ref) markupNode).getType().equals("part")
        || markupNode instanceof SimpleMarkupNode.Marker
        || markupNode instanceof SimpleMarkupNode.Field) {
        // a few special cases: create a span, if not existing
        if (span == null) {
          span = Span.builder(parent).build();
        }
        generateSpanItems(span, Collections.singleton(markupNode), translationResources);
      } else if (markupNode instanceof SimpleMarkupNode.Ref) { // but parts
        span = null;
        // Part refs are looked up with an empty key; if none is found, the whole translation
        // fails.
        ParPartRef reference = translationResources.findItem(ParPartRef.class, "");
        if (reference == null) {
          throw new OperationFailedException("Part ref not found");
        }
        ParPartRef.Builder builder = ParPartRef.builder(parent).copyFrom(reference);
        builder.build();
      } else if (markupNode instanceof SimpleMarkupNode.Part) {
        span = null;
        String key = ((SimpleMarkupNode.Part) markupNode).getIdentifier();
        ParPart reference = translationResources.findItem(ParPart.class, key);
        if (reference == null) {
          throw new OperationFailedException("Part not found: "+key);
        }
        // The part is copied from its template, and its markup children are then generated into
        // the copy recursively.
        ParPart part = ParPart.builder(parent).copyFrom(reference).build();
        generate(part, translationResources, ((SimpleMarkupNode.Part) markupNode).getChildren());
      } else if (markupNode instanceof SimpleMarkupNode.Span) {
        span = null;
        String key = ((SimpleMarkupNode.Span) markupNode).getIdentifier();
        Span reference = translationResources.findItem(Span.class, key);
        if (reference == null) {
          throw new OperationFailedException("Span not found: "+key);
        }
        // The span is copied from its template, including its settings, and then filled with the
        // decoded items.
        Span copy = Span.builder(parent).copyFrom(reference).build();
        generateSpanItems(copy, ((SimpleMarkupNode.Span) markupNode).getChildren(), translationResources);
      } else {
        throw new OperationFailedException("Unsupported node: "+markupNode.getClass());
      }
    }
  }

  /**
   * Iterates over a copy because deleting changes the child list. Only AbstractElement children
   * are deleted.
   */
  private void cleanup(Translation translation) throws OperationFailedException {
    for (ParChild child : new ArrayList<ParChild>(translation.getChildren().asList())) {
      if (child instanceof AbstractElement) {
        ((AbstractElement)child).delete().execute(translation);
      }
    }
  }

  /**
   * Text is created fresh; every other item is copied from a template that the resources return
   * for the node's name or expression.
   */
  @SuppressWarnings("deprecation")
  private void generateSpanItems(SpanItemParent parent, Collection<SimpleMarkupNode> markupNodes, ParagraphResources resources) throws OperationFailedException {
    for (SimpleMarkupNode markupNode : markupNodes) {
      if (markupNode instanceof SimpleMarkupNode.Text) {
        Text.builder(parent).setText(((SimpleMarkupNode.Text)markupNode).getText()).build();
      } else if (markupNode instanceof SimpleMarkupNode.Data) {
        Data d = resources.findItem(Data.class, ((SimpleMarkupNode.Data)markupNode).getExpression());
        Data.builder(parent).copyFrom(d).build();
      } else if (markupNode instanceof SimpleMarkupNode.Ref) {
        SimpleMarkupNode.Ref node = (SimpleMarkupNode.Ref) markupNode;
        switch (node.getType()) {
        case "marker":
          MarkerRef m = resources.findItem(MarkerRef.class, node.getName());
          // The name from the markup is set again after copying the template.
          MarkerRef.builder(parent).copyFrom(m).setName(node.getName()).build();
          break;
        case "note":
          NoteRef nr = resources.findItem(NoteRef.class, node.getName());
          NoteRef.builder(parent).copyFrom(nr).build();
          break;
        case "numbering":
          MarkerNumberingRef r = resources.findItem(MarkerNumberingRef.class, node.getName());
          MarkerNumberingRef.builder(parent).copyFrom(r).build();
          break;
        case "page":
          MarkerPageRef p = resources.findItem(MarkerPageRef.class, node.getName());
          MarkerPageRef.builder(parent).copyFrom(p).build();
          break;
        case "PAGE_NUMBER":
          PageNumber n = resources.findItem(PageNumber.class, "");
          // An empty name gives a null position; any other name must be a PageNumberPosition
          // constant, or valueOf throws IllegalArgumentException.
          PageNumber.builder(parent).copyFrom(n).setPosition(node.getName().isEmpty() ?
              null : PageNumberPosition.valueOf(node.getName()))
              .build();
          break;
        case "PAGE_COUNT":
          PageCount c = resources.findItem(PageCount.class, "");
          PageCount.builder(parent).copyFrom(c).build();
          break;
        default:
          throw new OperationFailedException("Ref type not supported: "+node.getType());
        }
      } else if (markupNode instanceof SimpleMarkupNode.Marker) {
        Marker m = resources.findItem(Marker.class, ((SimpleMarkupNode.Marker)markupNode).getName());
        // The marker is rebuilt from the template's name and rendered flag only, and its children
        // are then generated recursively.
        Marker marker = Marker.builder(parent).setName(m.getName()).setRendered(m.isRendered()).build();
        generateSpanItems(marker, ((SimpleMarkupNode.Marker)markupNode).getChildren(), resources);
      } else if (markupNode instanceof SimpleMarkupNode.Field) {
        SimpleMarkupNode.Field field = (SimpleMarkupNode.Field) markupNode;
        switch (field.getField()) {
        case "button":
          String content = textContent(field);
          InlinePushButton b = resources.findItem(InlinePushButton.class, field.getName());
          // The title comes from the first text child in the markup; without one, the template's
          // title is kept.
          InlinePushButton.builder(parent).copyFrom(b).setTitle(content != null ? new Localizable(content) : b.getTitle()).build();
          break;
        case "radio":
          InlineRadioButton r = resources.findItem(InlineRadioButton.class, field.getName());
          InlineRadioButton.builder(parent).copyFrom(r).build();
          break;
        case "field":
          InlineField f = resources.findItem(InlineField.class, field.getName());
          InlineField.builder(parent).copyFrom(f).build();
          break;
        case "image":
          InlineImage i = resources.findItem(InlineImage.class, field.getName());
          InlineImage.builder(parent).copyFrom(i).build();
          break;
        case "signature":
          InlineSignature s = resources.findItem(InlineSignature.class, field.getName());
          InlineSignature.builder(parent).copyFrom(s).build();
          break;
        default:
          throw new OperationFailedException("Field type not supported: "+field.getField());
        }
      } else {
        throw new OperationFailedException("Node not supported at this level: "+markupNode.getClass());
      }
    }
  }

  /**
   * Only the first child is considered, and only if it is a Text node; otherwise the result is
   * null.
   */
  private String textContent(SimpleMarkupNode.Field field) {
    List<SimpleMarkupNode> children = field.getChildren();
    if (!children.isEmpty()) {
      SimpleMarkupNode node = children.get(0);
      if (node instanceof SimpleMarkupNode.Text) {
        return ((SimpleMarkupNode.Text) node).getText();
      }
    }
    return null;
  }
}
