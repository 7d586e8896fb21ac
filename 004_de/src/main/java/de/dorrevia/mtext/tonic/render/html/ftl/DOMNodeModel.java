/*
 * Wraps one DOM content element together with the part instance it is rendered in, and exposes
 * that pair to FreeMarker templates as a scalar, hash, one-item sequence and node, and to the
 * selector engine as a query element. Child, descendant and text lookups all go through
 * visitChildren, which walks the element's subtree with a depth-limited NodeVisitor and hands each
 * content element to a consumer. Language is pushed before a walk and popped after it, so text is
 * resolved in the node's own language. Parent lookup climbs the element tree and swaps the
 * instance whenever it crosses a part. Sibling lookups go up to the parent and walk its direct
 * children again, matching this node by the identity of both element and instance.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.render.html.ftl.select.QueryElement;
import de.dorrevia.mtext.tonic.render.html.ftl.select.Selector;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNodeModelEx;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jsoup.internal.Normalizer;

public class DOMNodeModel implements TemplateModel, TemplateScalarModel, TemplateHashModelEx2, TemplateSequenceModel,
        TemplateNodeModelEx, QueryElement {

    /**
     * Fixed list of the only attributes this model knows; attributeNames reports them in this
     * order.
     */
    private static final String[] ATTRIBUTE_NAMES = new String[] { "id", "partid", "region" };

    /**
     * Finds this node's zero-based position among its parent's direct children. The result stays
     * -1 if this node is never visited.
     */
    private final class SiblingIndexSearch implements Consumer<NodeVisitor> {
        private int mResult = -1;
        private int mCounter;

        @Override
        public void accept(NodeVisitor n) {
            // Both element and instance must match, because the same element shown in two part
            // instances counts as two distinct nodes.
            if (n.getCurrent() == mRoot && n.getCurrentInstance() == mInstance)
                mResult = mCounter;
            else
                mCounter++;
        }

        public int getResult() {
            return mResult;
        }
    }

    /**
     * Keeps the most recently visited child. When this node is reached, it wraps that child as the
     * previous sibling, which is null if this node comes first.
     */
    private final class PrevSiblingSearch implements Consumer<NodeVisitor> {
        private ContentElement mPrevElement;

        private AbstractPartInstance mPrevInstance;

        private DOMNodeModel mResult;

        @Override
        public void accept(NodeVisitor n) {
            if (n.getCurrent() == mRoot && n.getCurrentInstance() == mInstance)
                mResult = mPrevElement == null ? null : new DOMNodeModel(mPrevElement, mPrevInstance);
            else {
                mPrevElement = n.getCurrent();
                mPrevInstance = n.getCurrentInstance();
            }
        }

        public DOMNodeModel getResult() {
            return mResult;
        }
    }

    /**
     * Sets a flag when this node is reached. Only the very next visited child is wrapped, and
     * later children are ignored.
     */
    private final class NextSiblingSearch implements Consumer<NodeVisitor> {
        private DOMNodeModel mResult;
        boolean mFound;

        @Override
        public void accept(NodeVisitor n) {
            if (mFound) {
                if (mResult == null)
                    mResult = new DOMNodeModel(n.getCurrent(), n.getCurrentInstance());
            } else if (n.getCurrent() == mRoot && n.getCurrentInstance() == mInstance)
                mFound = true;
        }

        public DOMNodeModel getResult() {
            return mResult;
        }
    }

    private final ContentElement mRoot;

    private final String mNodeName;

    /**
     * Part instance used to resolve span text, data entries and scripted languages, and passed on
     * to every child model built by a walk.
     */
    private final AbstractPartInstance<?> mInstance;

    /**
     * The node name is the element's simple class name, so a Span element is named "Span". This
     * name serves as the tag, the hash key and the end-tag name.
     */
    static String nodeName(ContentElement e) {
        return e.getClass().getSimpleName();
    }

    public DOMNodeModel(ContentElement root, AbstractPartInstance instance) {
        mRoot = root;
        mNodeName = nodeName(root);
        mInstance = instance;
    }

    @Override
    public int size() throws TemplateModelException {
        return 1;
    }

    @Override
    public TemplateCollectionModel keys() throws TemplateModelException {
        HashSet<String> result = keyNames();
        return new SimpleCollection(result, DOMNodeListModel.NODE_WRAPPER);
    }

    /**
     * LinkedHashSet drops repeated type names and keeps first-seen order. For example, children
     * Span, another type and Span give two keys, with Span first.
     */
    protected HashSet<String> keyNames() throws TemplateModelException {
        HashSet<String> result = new LinkedHashSet<>();
        visitChildren(1, n -> result.add(nodeName(n.getCurrent())));
        return result;
    }

    @Override
    public TemplateCollectionModel values() throws TemplateModelException {
        ArrayList<DOMNodeModel> result = new ArrayList<>();
        visitChildren(1, n -> result.add(new DOMNodeModel(n.getCurrent(), n.getCurrentInstance())));
        return new SimpleCollection(result, DOMNodeListModel.NODE_WRAPPER);
    }

    /**
     * Keys starting with "@@" are built-in node views, and unknown ones fall through to the child
     * lookup. Keys starting with "@" read an attribute. Tag names select direct children by
     * case-insensitive type name, and any other key is evaluated as a selector query with this
     * node as context.
     */
    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        if (key.startsWith("@@")) {
            switch (key) {
                case "@@local_name":
                    return new SimpleScalar(getNodeName());
                case "@@start_tag": {
                    StringBuilder result = new StringBuilder();
                    DOMNodeXMLMarkupBuilder.buildStartTag(result, mRoot, this);
                    return FreemarkerContextUtil.fromMarkup(result.toString());
                }
                case "@@end_tag":
                    return FreemarkerContextUtil.fromMarkup("</" + mNodeName + ">");
                case "@@markup":
                    return FreemarkerContextUtil.fromMarkup(getAsMarkup(true));
                case "@@nested_markup":
                    return FreemarkerContextUtil.fromMarkup(getAsMarkup(false));
                case "@@data":
                    return new DataNodeListModel(getDataNodes(), true);
                case "@@text":
                    return new SimpleScalar(getTexts(false));
                case "@@value":
                    return new SimpleScalar(getTexts(true));
                case "@@own_text":
                    return new SimpleScalar(getOwnText());
                default: // fall-through to children by name
            }
        } else if (key.startsWith("@")) {
            // attr returns "" for names it does not know, so "@foo" yields an empty scalar. A
            // known attribute that is absent yields null.
            String attr = attr(key.substring(1));
            return attr == null ? null : new SimpleScalar(attr);
        }

        if (TagModel.isTagName(key)) {
            List<DOMNodeModel> result = getChildrenByName(key);
            // One match is returned as the node itself, which works as a one-item sequence via
            // get(int). No match gives null and several give a list.
            return result.size() == 1 ? result.get(0) : result.size() == 0 ? null : new DOMNodeListModel(result);
        } else {
            List<QueryElement> result = Selector.select(key, this);
            return result.size() == 1 ? (TemplateModel) result.get(0)
                    : result.size() == 0 ? null : new DOMNodeListModel(result);
        }
    }

    void appendValue(StringBuilder result, boolean plain) {
        appendValue(mRoot, mInstance, result, plain);
    }

    /**
     * Span items are resolved against the given instance and the current language context. If
     * blank reduction is on and plain is false, runs of spaces are collapsed, also across item
     * boundaries. Other element types add nothing in plain mode; otherwise they add one separating
     * space when the buffer is non-empty and does not already end in whitespace. Example: text
     * "a", then a non-span element, then "b" gives "a b".
     */
    static void appendValue(ContentElement node, AbstractPartInstance<?> instance, StringBuilder result, boolean plain) {
        if (node instanceof Span) {
            // A null reduce-blanks setting counts as off.
            boolean reduce = !plain && ((Span) node).getStyle().getReduceMultipleBlanks() == Boolean.TRUE;
            for (SpanItem i : ((Span) node).getItems()) {
                String value = i.resolveText(instance, LanguageContext.get());
                result.append(reduce ? reduceBlanks(lastChar(result), value) : value);
            }
        } else if (!plain && result.length() > 0 && !Character.isWhitespace(lastChar(result)))
            result.append(' ');
    }

    /**
     * An empty buffer counts as ending in a space, so leading spaces are dropped when blanks are
     * reduced.
     */
    private static char lastChar(StringBuilder value) {
        return value.length() == 0 ? ' ' : value.charAt(value.length() - 1);
    }

    /**
     * Only the space character is collapsed, not tabs or newlines. Example: previous 'x' and value
     * "a  b" give "a b"; previous ' ' and value " c" give "c".
     */
    private static String reduceBlanks(char previous, String value) {
        if (value.isEmpty())
            return value;

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char next = value.charAt(i);
            if (next != ' ' || previous != ' ') {
                result.append(next);
            }
            previous = next;
        }
        return result.toString();
    }

    /**
     * Collects the entries that the instance's data container supplies for this element. Only
     * entries whose scriptable is the script DataNode wrapper are kept, and they are unwrapped
     * into data nodes.
     */
    private List<DataNode> getDataNodes() {
        List<DataNode> nodes = new ArrayList<>();
        ExpressionContext ctx = new ExpressionContext();
        mInstance.getDataContainer().fillExpressionContext(ctx, mRoot);
        for (ExpressionContext.Entry e : ctx.getEntries()) {
            Scriptable scriptable = e.getScriptable();
            if (scriptable instanceof de.dorrevia.mtext.tonic.data.script.DataNode) {
                nodes.add(((de.dorrevia.mtext.tonic.data.script.DataNode) scriptable).getNode());
            }
        }
        return nodes;
    }

    String getAsMarkup(boolean includeRoot) throws TemplateModelException {
        DOMNodeXMLMarkupBuilder builder = new DOMNodeXMLMarkupBuilder(mInstance, includeRoot,
                FreemarkerContextUtil.isPrettyPrint());

        ContextRegistry.getInstance().push(PartInstancePath.class, builder.getCurrentInstancePath());
        Language language = pushLanguage();
        try {
            mRoot.accept(builder, null);
            return builder.getResult();
        } catch (DOMVisitorException e) {
            throw new TemplateModelException(e);
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
            popLanguage(language);
        }
    }

    /**
     * Must receive the value pushLanguage returned, because a push only happened when that value
     * was non-null.
     */
    public void popLanguage(Language language) {
        // remove popped language based on language, could be null
        if (language != null)
            ContextRegistry.getInstance().pop(LanguageContext.class);
    }

    /**
     * Compares against each direct child's simple class name, ignoring case.
     */
    protected List<DOMNodeModel> getChildrenByName(String key) throws TemplateModelException {
        ArrayList<DOMNodeModel> result = new ArrayList<>();
        visitChildren(1, n -> {
            if (key.equalsIgnoreCase(nodeName(n.getCurrent())))
                result.add(new DOMNodeModel(n.getCurrent(), n.getCurrentInstance()));
        });
        return result;
    }

    protected NodeVisitor createNodeVisitor(AbstractPartInstance currentInstance, int maxDepth,
            Consumer<NodeVisitor> consumer) {
        return new NodeVisitor(currentInstance, maxDepth, consumer);
    }

    /**
     * Counts nesting depth and calls the consumer at the start of every content element. With
     * maxDepth 1 only direct children are reported. With -1 the depth never matches, so the whole
     * subtree is walked.
     */
    protected static class NodeVisitor extends AbstractDOMNodeVisitor {
        private final Consumer<NodeVisitor> mConsumer;
        private final int mMaxDepth;
        private int mDepth;
        private ContentElement mCurrent;

        public NodeVisitor(AbstractPartInstance currentInstance, int maxDepth, Consumer<NodeVisitor> consumer) {
            super(true, new PartInstancePath(currentInstance));
            mMaxDepth = maxDepth;
            mConsumer = consumer;
        }

        @Override
        protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData)
                throws DOMVisitorException {
            // Depth is raised before the consumer runs, so direct children are seen at depth 1.
            // The consumer must read getCurrent during its call, because the field is overwritten
            // at the next element.
            mDepth++;
            mCurrent = element;
            mConsumer.accept(this);
            return mDepth == mMaxDepth ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
        }

        @Override
        protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element,
                DOMVisitorResult currentResult) throws DOMVisitorException {
            // Keeps the depth balanced so that siblings after a skipped subtree are again seen at
            // the right level.
            mDepth--;
            return DOMVisitorResult.CONTINUE;
        }

        public ContentElement getCurrent() {
            return mCurrent;
        }
    }

    @Override
    public boolean isEmpty() throws TemplateModelException {
        return false;
    }

    /**
     * Climbs past non-content ancestors to the nearest content element. Each time it passes a
     * part, it moves the instance up to the enclosing part instance, or to null if the parent is
     * not one. Returns null when no content ancestor exists.
     */
    @Override
    public DOMNodeModel getParentNode() throws TemplateModelException {
        AbstractPartInstance<?> instance = mInstance;
        Element parent = mRoot.getParent();
        while (parent != null) {
            if (parent instanceof ContentElement) {
                return new DOMNodeModel((ContentElement) parent, instance);
            } else if (parent instanceof AbstractPart) {
                AbstractPartInstanceParent parentInstance = instance == null ? null : instance.getParent();
                instance = parentInstance instanceof AbstractPartInstance ? (AbstractPartInstance) parentInstance
                        : null;
            }

            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Nearest part at or above this element that has a non-null id; parts without an id are passed
     * over.
     */
    private String getPartId() {
        Element parent = mRoot;
        while (parent != null) {
            if (parent instanceof AbstractPart) {
                String id = ((AbstractPart) parent).getId();
                if (id != null)
                    return id;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Uses the same unwrapping as get: one child is returned as itself, none as null, several as a
     * list.
     */
    @Override
    public TemplateSequenceModel getChildNodes() throws TemplateModelException {
        ArrayList<DOMNodeModel> result = getChildren();
        return result.size() == 1 ? result.get(0) : result.size() == 0 ? null : new DOMNodeListModel(result);
    }

    ArrayList<DOMNodeModel> getChildren() throws TemplateModelException {
        ArrayList<DOMNodeModel> result = new ArrayList<>();
        visitChildren(1, n -> result.add(new DOMNodeModel(n.getCurrent(), n.getCurrentInstance())));
        return result;
    }

    /**
     * The language is pushed before the walk so that span text resolved inside consumers uses this
     * node's language. Visitor failures are rethrown as template exceptions, and the language is
     * popped in finally.
     */
    protected void visitChildren(int maxDepth, Consumer<NodeVisitor> consumer) throws TemplateModelException {
        Language language = pushLanguage();
        try {
            NodeVisitor visitor = createNodeVisitor(mInstance, maxDepth, consumer);
            try {
                mRoot.visitChildren(visitor, null);
            } catch (DOMVisitorException e) {
                throw new TemplateModelException(e);
            }
        } finally {
            popLanguage(language);
        }
    }

    /**
     * Walks up from this element, moving the instance up each time a part is crossed. It stops at
     * the first non-leaf element that has a language (computed by script against the current
     * instance, or constant) or at the Root, whose document-language metadata is used. Returns
     * null and pushes nothing when neither is found.
     */
    public Language pushLanguage() {
        Element element = mRoot;
        Language language = null;
        AbstractPartInstance instance = mInstance;

        while (element != null) {
            if (element instanceof AbstractPart) {
                Element parent = instance.getParent();
                if (parent instanceof AbstractPartInstance)
                    instance = (AbstractPartInstance) parent;
            }

            if (element instanceof NonLeafContentElement) {
                ScriptableLanguage scriptableLanguage = ((NonLeafContentElement) element).getLanguage();
                if (scriptableLanguage != null) {
                    if (scriptableLanguage.needsExecuteScript()) {
                        language = scriptableLanguage.getComputed(instance);
                        break;
                    } else {
                        language = scriptableLanguage.getConstantLanguage();
                        break;
                    }
                }
            }
            if (element instanceof Root) {
                language = ((Root) element).getMetadata(Metadata.DOCUMENT_LANGUAGE, null);
                break;
            }

            element = element.getParent();
        }

        // build a new language context only if language was found before
        if (language != null) {
            ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(language));
        }

        return language;
    }

    @Override
    public String getNodeName() {
        return mNodeName;
    }

    @Override
    public String getNodeType() {
        return "dom";
    }

    /**
     * Serializes the element into an output that ignores every write. The first namespace the
     * serializer sets is recorded, and an exception is thrown at once to stop the rest of the
     * serialization. Returns "" if no namespace is ever set.
     */
    @Override
    public String getNodeNamespace() throws TemplateModelException {
        Serializer serializer = SerializerRegistry.getInstance().getSerializer(mRoot.getClass());

        StringBuilder result = new StringBuilder();
        Output output = new Output() {
            @Override
            public void writeStartElement(String localName) throws SerializationException {
            }

            @Override
            public void writeStartDocument() throws SerializationException {
            }

            @Override
            public void writeCharacters(String text) throws SerializationException {
            }

            @Override
            public void writeAttribute(String name, String value) throws SerializationException {
            }

            @Override
            public void writeEndElement() throws SerializationException {
            }

            @Override
            public void writeEndDocument() throws SerializationException {
            }

            @Override
            public void flush() throws SerializationException {
            }

            @Override
            public void setNamespace(String namespace) throws SerializationException {
                result.append(namespace);
                // Throwing here stops serialization right after the namespace is captured; the
                // catch below swallows it.
                throw new SerializationException();
            }

            @Override
            public void writeCData(String text) throws SerializationException {
            }
        };
        try {
            serializer.serialize(mRoot, output, new SerializerContext());
        } catch (SerializationException e) {
            // intended exception when namespace is set
        }
        return result.toString();
    }

    /**
     * Returns null for a node without a parent or for a first child. Each call walks all of the
     * parent's direct children.
     */
    @Override
    public DOMNodeModel getPreviousSibling() throws TemplateModelException {
        DOMNodeModel parent = getParentNode();
        if (parent == null)
            return null;

        PrevSiblingSearch search = new PrevSiblingSearch();
        parent.visitChildren(1, search);
        return search.getResult();
    }

    @Override
    public TemplateNodeModelEx getNextSibling() throws TemplateModelException {
        DOMNodeModel parent = getParentNode();
        if (parent == null)
            return null;

        NextSiblingSearch search = new NextSiblingSearch();
        parent.visitChildren(1, search);
        return search.getResult();
    }

    /**
     * Acts as a sequence whose only item is the node itself, so a single lookup result can be
     * listed like a multi-match result.
     */
    @Override
    public TemplateModel get(int index) throws TemplateModelException {
        return index == 0 ? this : null;
    }

    /**
     * Groups direct children by name. The first child with a name is stored as a single node, and
     * a second one turns the entry into a list. Example: Span, another type, Span gives Span
     * mapped to two nodes and the other name to one node. The HashMap does not keep child order,
     * unlike keys().
     */
    @Override
    public KeyValuePairIterator keyValuePairIterator() throws TemplateModelException {
        HashMap<String, Object> result = new HashMap<>();
        visitChildren(1, n -> {
            DOMNodeModel value = new DOMNodeModel(n.getCurrent(), n.getCurrentInstance());
            Object previous = result.get(value.getNodeName());
            if (previous == null)
                result.put(value.getNodeName(), value);
            else {
                ArrayList<DOMNodeModel> list;
                if (previous instanceof DOMNodeModel) {
                    list = new ArrayList<>();
                    list.add((DOMNodeModel) previous);
                    result.put(value.getNodeName(), list);
                } else
                    //noinspection unchecked
                    list = (ArrayList<DOMNodeModel>) previous;
                list.add(value);
            }
        });

        //noinspection unchecked
        return new MapKeyValuePairIterator(result, DOMNodeListModel.NODE_WRAPPER);
    }

    @Override
    public String getAsString() throws TemplateModelException {
        return getTexts(false);
    }

    public String getTexts(boolean plain) throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        appendValue(result, plain);
        visitChildren(-1, e -> appendValue(e.getCurrent(), e.getCurrentInstance(), result, plain));
        return result.toString();
    }

    /**
     * Only this element's own span items in plain mode, with no descendants; any non-span element
     * gives "".
     */
    public String getOwnText() throws TemplateModelException {
        StringBuilder result = new StringBuilder();
        appendValue(result, true);
        return result.toString();
    }

    /**
     * Normalized with jsoup's Normalizer, which lower-cases and trims, for selector tag matching.
     */
    @Override
    public String normalName() {
        return Normalizer.normalize(mNodeName);
    }

    /**
     * Absent ids become "" for the selector, while attr("id") returns null in that case.
     */
    @Override
    public String id() {
        String id = mRoot.getId();
        return id == null ? "" : id;
    }

    /**
     * Walks the style inheritance chain and matches, ignoring case, the parent-style name recorded
     * at each level. The name of the element's own style is not compared.
     */
    @Override
    public boolean hasClass(String className) {
        Style style = mRoot.getStyle();
        while (style != null) {
            String parentName = style.getParentName();
            if (parentName != null && parentName.equalsIgnoreCase(className)) {
                return true;
            }
            style = style.getParent();
        }
        return false;
    }

    @Override
    public boolean hasAttr(String key) {
        switch (key) {
            case "region":
                return getRegionName() != null;
            case "id":
                return mRoot.getId() != null;
            case "partid":
                return getPartId() != null;
        }
        return false;
    }

    @Override
    public List<String> attributeNames() {
        ArrayList<String> result = new ArrayList<>();
        for (String attributeName : ATTRIBUTE_NAMES)
            if (hasAttr(attributeName))
                result.add(attributeName);
        return result;
    }

    @Override
    public String attr(String key) {
        switch (key) {
            case "region":
                return getRegionName();
            case "id":
                return mRoot.getId();
            case "partid":
                return getPartId();
        }
        return "";
    }

    /**
     * Climbs content ancestors, skipping other element types. At the first style that supports
     * region properties, it returns that style's region name or region reference. If that style
     * has neither, "Body" is kept as a fallback and the search goes on upward. Returns null when
     * no style supports region properties.
     */
    private String getRegionName() {
        ContentElement e = mRoot;
        String result = null;
        while (e != null) {
            Style<?> style = e.getStyle();
            if (style.isPropertyGroupSupported("RegionPropertyGroup")) {
                result = "Body";
                Region region = style.getProperty(RegionProperties.REGION);
                if (region != null)
                    return region.getName();
                String regionName = style.getProperty(RegionProperties.REGION_REF);
                if (regionName != null)
                    return regionName;
            }
            Element parent = e.getParent();
            e = null;
            while (parent != null) {
                if (parent instanceof ContentElement) {
                    e = (ContentElement) parent;
                    break;
                } else {
                    parent = parent.getParent();
                }
            }
        }
        return result;
    }

    /**
     * Zero-based position among the parent's direct content children; 0 when there is no parent.
     */
    @Override
    public int elementSiblingIndex() throws TemplateModelException {
        DOMNodeModel parentNode = getParentNode();
        if (parentNode == null)
            return 0;

        SiblingIndexSearch search = new SiblingIndexSearch();
        parentNode.visitChildren(1, search);
        return search.getResult();
    }

    @Override
    public QueryElement parent() throws TemplateModelException {
        return getParentNode();
    }

    @Override
    public List<QueryElement> children() throws TemplateModelException {
        // Raw cast is valid because every DOMNodeModel is a QueryElement.
        return (List) getChildren();
    }

    @Override
    public int childCount() throws TemplateModelException {
        // One-element array lets the lambda increment the count.
        final int[] result = new int[1];
        visitChildren(1, n -> result[0]++);
        return result[0];
    }

    @Override
    public String tag() {
        return mNodeName;
    }

    @Override
    public String text() throws TemplateModelException {
        return getAsString();
    }

    @Override
    public String ownText() throws TemplateModelException {
        // Only elements whose class is exactly Span have own text here. Unlike getOwnText, this
        // returns text(), which includes descendants and uses non-plain mode.
        return Span.class.equals(mRoot.getClass()) ? text() : "";
    }

    /**
     * Self first, then every descendant in visit order, the same order that accept uses.
     */
    @Override
    public Collection<QueryElement> getAllElements() throws TemplateModelException {
        ArrayList<QueryElement> result = new ArrayList<>();
        result.add(this);
        visitChildren(-1, n -> result.add(new DOMNodeModel(n.getCurrent(), n.getCurrentInstance())));
        return result;
    }

    @Override
    public QueryElement previousElementSibling() throws TemplateModelException {
        return getPreviousSibling();
    }

    @Override
    public void accept(Consumer<QueryElement> consumer) throws TemplateModelException {
        consumer.accept(this);
        visitChildren(-1, n -> consumer.accept(new DOMNodeModel(n.getCurrent(), n.getCurrentInstance())));
    }

    @Override
    public int hashCode() {
        // Identity is the element and instance pair, which matches how sibling searches recognize
        // this node.
        return Objects.hash(mInstance, mRoot);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DOMNodeModel other = (DOMNodeModel) obj;
        if (Objects.equals(mInstance, other.mInstance) && Objects.equals(mRoot, other.mRoot))
            return true;
        return false;
    }

    @Override
    public String toString() {
        return mRoot.toString();
    }
}
