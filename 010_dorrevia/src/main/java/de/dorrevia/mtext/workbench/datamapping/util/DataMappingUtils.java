/*
 * Static helpers for the data mapping workbench. They turn the data source chosen in a selection
 * composite into a SourceModel, convert slash-separated mapping paths between relative and
 * absolute form, and read or change mapping rules, which the DataMappingModel keys by data model
 * node path. They also write sample XML data for a DataModelNode tree, evaluate XPath expressions
 * over XML bytes, and search the workspace for files accepted by a dialog filter. The nested types
 * are the result of loading a source model, a scenario name validator, a two-way prefix/URI map
 * and a resource visitor that collects files.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataMappingRule;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.JSONSchemaDataSource;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.JSONSchemaSource;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.XSDSource;
import de.dorrevia.mtext.workbench.datamapping.dialogs.DataMappingFileDialogPage;
import de.dorrevia.mtext.workbench.datamapping.model.NodeName;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataMappingUtils
{
    public static final String XML_CONTENT_TYPE_ID = "org.eclipse.core.runtime.xml";
    public static final String XSD_CONTENT_TYPE_ID = "org.eclipse.wst.xsd.core.xsdsource";



    /**
     * Opens the file URI through a fresh EMF ResourceSet's URIConverter and parses the stream with
     * DOMUtils; parse failures surface as SAXException and read failures as IOException.
     */
    public static Document loadDocument(String fileuri) throws IOException, SAXException
    {
        ResourceSet resourceSet = new ResourceSetImpl();
        URI fileURI = URI.createFileURI(fileuri);
        URIConverter uriConverter = resourceSet.getURIConverter();
        InputStream inputStream = uriConverter.createInputStream(fileURI);
        Document doc = DOMUtils.loadDocument(inputStream);
        return doc;
    }
    /**
     * Wraps the workspace path in an Eclipse Path and passes it to PathUtil.toMTextPath with the
     * flag set to true.
     */
    public static String toMTextPath(String workspacePath)
    {
        Path path = new Path(workspacePath);
        String mtextPath = PathUtil.toMTextPath(path, true);
        return mtextPath;
    }
    /**
     * Loads a source model from the given source selection composite.
     *
     * @param dataSourceSelectionComposite
     *            a {@link DataSourceSelectionComposite} containing a data
     *            source to use as basis for the source model to load
     * @return a {@link LoadSourceModelResult} from the source selection
     *         composite whose source model is <code>null</code> if an error
     *         occurred
     */
    public static LoadSourceModelResult loadSourceModel(DataSourceSelectionComposite dataSourceSelectionComposite)
    {
        return loadSourceModel(dataSourceSelectionComposite, false);
    }
    /**
     * Loads a source model from the given source selection composite.
     *
     * @param dataSourceSelectionComposite
     *            a {@link DataSourceSelectionComposite} containing a data
     *            source to use as basis for the source model to load
     * @param alwaysAddJsonRootElement
     *            a boolean value that indicates whether a root element should
     *            be added to the loaded {@link SourceModel} for a JSON document
     *            regardless of whether a root object is contained in the
     *            document or not
     * @return a {@link LoadSourceModelResult} from the source selection
     *         composite whose source model is <code>null</code> if an error
     *         occurred
     */
    public static LoadSourceModelResult loadSourceModel(DataSourceSelectionComposite dataSourceSelectionComposite, boolean alwaysAddJsonRootElement)
    {
        return loadSourceModel(dataSourceSelectionComposite, alwaysAddJsonRootElement, null);
    }
    /**
     * Loads a source model from the given source selection composite.
     *
     * @param dataSourceSelectionComposite
     *            a {@link DataSourceSelectionComposite} containing a data
     *            source to use as basis for the source model to load
     * @param alwaysAddJsonRootElement
     *            a boolean value that indicates whether a root element should
     *            be added to the loaded {@link SourceModel} for a JSON document
     *            regardless of whether a root object is contained in the
     *            document or not
     * @param preparedNamespaceMap
     *            a map of prepared namespace prefices and their mapped URIs
     *            that may be given in any order and will be passed to the
     *            SourceModelLoader implementation
     * @return a {@link LoadSourceModelResult} from the source selection
     *         composite whose source model is <code>null</code> if an error
     *         occurred
     */
    public static LoadSourceModelResult loadSourceModel(final DataSourceSelectionComposite dataSourceSelectionComposite, boolean alwaysAddJsonRootElement, Map<String, String> preparedNamespaceMap)
    {
        // If createDataSource throws, an error message is shown and dataSource stays null, so
        // source and sourceModel also end up null; the result then carries null for both.
        DataSource dataSource = null;
        try
        {
            dataSource = dataSourceSelectionComposite.createDataSource();
        }
        catch (Exception e)
        {
            CommonPlugin.errorMessage(DataMappingUtils.class, null, Messages.getString("Common.ERROR_MESSAGE_TITLE"),
                Messages.format("Common.CREATE_DATA_SOURCE_ERROR", e.getLocalizedMessage(), e));
        }
        Source source = null;
        try
        {
            if (dataSource != null)
                source = dataSource.getSource();
        }
        catch (IOException e)
        {
            // An IOException from getSource is not reported like the other errors but is rethrown
            // unchecked, so it reaches the caller.
            throw new RuntimeException(e);
        }
        SourceModel sourceModel;
        // Dispatches on the concrete Source type; every branch except the last assigns
        // sourceModel, and a loader failure in the JSON schema, stream or SAX branch is logged and
        // yields a null model instead of an exception.
        if (source == null)
        {
            sourceModel = null;
        }
        else if (source instanceof XSDSource)
        {
            // XSD sources are loaded from their element declaration; preparedNamespaceMap is
            // passed only to this loader.
            XSDSource xsdSource = (XSDSource) source;
            XSDElementDeclaration elementDeclaration = xsdSource.getElementDeclaration();
            sourceModel = SourceModelLoader.loadSourceModel(elementDeclaration, preparedNamespaceMap);
        }
        else if (source instanceof JSONSchemaSource)
        {
            JSONSchemaSource jsonSchemaSource = (JSONSchemaSource) source;
            java.net.URI uri = jsonSchemaSource.getURI();
            try
            {
                sourceModel = SourceModelLoader.loadSourceModelFromJsonSchema(uri);
            }
            catch (IOException e)
            {
                CommonPlugin.logError(DataMappingUtils.class, e.getLocalizedMessage(), e);
                sourceModel = null;
            }
        }
        else if (source instanceof StreamSource)
        {
            try
            {
                // SAXSource.sourceToInputSource converts the StreamSource into a SAX InputSource
                // so the XML loader can parse it.
                final InputSource inputSource = SAXSource.sourceToInputSource(source);
                sourceModel = SourceModelLoader.loadSourceModel(inputSource);
            }
            catch (Exception e)
            {
                CommonPlugin.logError(DataMappingUtils.class, e.getLocalizedMessage(), e);
                sourceModel = null;
            }
        }
        else if ((dataSource instanceof CSVDataSource || dataSource instanceof JSONDataSource) && source instanceof SAXSource)
        {
            try
            {
                final SAXSource saxSource = (SAXSource) source;
                sourceModel = SourceModelLoader.loadSourceModel(saxSource);
            }
            catch (Exception e)
            {
                CommonPlugin.logError(DataMappingUtils.class, e.getLocalizedMessage(), e);
                sourceModel = null;
            }
        }
        else
        {
            // source is known to be non-null here, because the null case is handled first, so
            // getClass() can be called.
            throw new RuntimeException("Unsuported type of source (" + source.getClass() + ")");
        }
        // Only JSON data and JSON schema sources are flagged as JSON. The "root element added"
        // flag is copied from the data source when it reports one.
        if (sourceModel != null && (dataSource instanceof JSONDataSource || dataSource instanceof JSONSchemaDataSource))
        {
            sourceModel.setJsonSource(true);
            if (dataSource instanceof JSONDataSource)
            {
                JSONDataSource jsonDataSource = (JSONDataSource) dataSource;
                if (jsonDataSource.isRootElementAdded())
                {
                    sourceModel.setJsonRootElementAdded(true);
                }
            }
            // add a virtual root element if requested
            if (alwaysAddJsonRootElement && !sourceModel.isJsonRootElementAdded())
            {
                // Wraps the existing root as the only child of a new element named "root". The
                // separate "manually" flag records that this method added it, not the data source,
                // which lets later code tell the two cases apart.
                SourceModelNode root = sourceModel.getRoot();
                final SourceModelNode newRoot = new SourceModelNode("root", false, SourceModelNodeType.ELEMENT);
                newRoot.appendChild(root);
                sourceModel.setRoot(newRoot);
                sourceModel.setJsonRootElementAddedManually(true);
            }
        }
        return new LoadSourceModelResult(dataSource, sourceModel);
    }
    public static IInputValidator getScenarioNameInputValidator()
    {
        // Returns a new validator instance on each call.
        return new ScenarioLabelInputValidator();
    }
    /**
     * Determines the relative path of the <tt>absolutePathText</tt> from the
     * <tt>rootPathText</tt>. Both argument paths <b>must</b> be absolute paths,
     * i.e. start with the path separator string "/".
     *
     * @param absolutePathText
     *            Absolute path to which a relative path text should be
     *            determined
     * @param rootPathText
     *            Absolute path from the root of which the relative path text
     *            should be determined
     * @return The relative path text from <tt>rootPathText</tt> to
     *         <tt>absolutePathText</tt>
     */
    public static String relativePath(String absolutePathText, String rootPathText)
    {
        // Both paths lose their leading "/" and are split into segments; the first loop stops at
        // the first segment where they differ, leaving rooti as the length of the common prefix.
        final String[] pathSegments = toXPathTokens(absolutePathText);
        final String[] rootPathSegments = toXPathTokens(rootPathText);
        final List<String> relativePathSegmentsList = new ArrayList<String>();
        int rooti = 0;
        final int rootsizei = rootPathSegments.length;
        final int pathsizeindex = pathSegments.length;
        for (; rooti < rootsizei && rooti < pathsizeindex; rooti++)
        {
            final String pathSegment = pathSegments[rooti];
            final String rootPathSegment = rootPathSegments[rooti];
            if (!rootPathSegment.equals(pathSegment))
                break;
        }
        final int pathindex = rooti;
        // Each remaining root segment adds one "..", then the rest of the target path is appended.
        // Example: absolute "/a/b/c", root "/a/d" gives tokens [a,b,c] and [a,d], common prefix 1,
        // one "..", then b and c, so the result is "../b/c".
        for (; rooti < rootsizei; rooti++)
        {
            relativePathSegmentsList.add("..");
        }
        for (int i = pathindex; i < pathsizeindex; i++)
        {
            relativePathSegmentsList.add(pathSegments[i]);
        }
        // Passing false leaves the result without a leading "/", since it is relative.
        return createXPathFromTokens(relativePathSegmentsList, false);
    }
    public static String createXPathFromTokens(List<String> xpathTokens, boolean absolutePath)
    {
        // Joins the tokens with "/" and puts a leading "/" only when absolutePath is true.
        // Example: [a,b] with true gives "/a/b", with false gives "a/b"; an empty list gives "".
        StringBuffer sb = new StringBuffer();
        for (int i = 0, sizei = xpathTokens.size(); i < sizei; i++)
        {
            if (absolutePath || i > 0)
                sb.append("/");
            final String string = xpathTokens.get(i);
            sb.append(string);
        }
        final String retval = sb.toString();
        return retval;
    }
    public static String absolutePath(String relativePathText, String rootPathText)
    {
        // A path that starts with "/" is returned unchanged, whatever the root.
        if (isAbsoluteMappingXPath(relativePathText))
        {
            return relativePathText;
        }
        // An empty path or "." resolves to the root text itself, unchanged and unnormalised, even
        // when that root is null or empty.
        if (StringUtilities.isEmpty(relativePathText) || relativePathText.equals("."))
            return rootPathText;
        final String[] pathSegments = toXPathTokens(relativePathText);
        final String[] rootPathSegments = StringUtilities.isEmpty(rootPathText) ? new String[0] : toXPathTokens(rootPathText);
        // Start with the root path
        List<String> absolutePathSegmentsList = new ArrayList<String>(Arrays.asList(rootPathSegments));
        // "." segments are skipped and ".." drops the last collected segment. Example: relative
        // "../x" with root "/a/b" gives [a,b], then [a], then [a,x], so the result is "/a/x". If a
        // ".." finds the list empty, remove(-1) throws IndexOutOfBoundsException.
        for (int i = 0, sizei = pathSegments.length; i < sizei; i++)
        {
            final String pathSegment = pathSegments[i];
            if (".".equals(pathSegment)) // $NON-NLS-1$
            {
                continue;
            }
            else if ("..".equals(pathSegment)) // $NON-NLS-1$
            {
                absolutePathSegmentsList.remove(absolutePathSegmentsList.size() - 1);
            }
            else
            {
                absolutePathSegmentsList.add(pathSegment);
            }
        }
        final String retval = createXPathFromTokens(absolutePathSegmentsList, true);
        return retval;
    }
    /**
     * Null or empty names are returned as given. The suffix test is case-sensitive: "x.datamodel"
     * becomes "x", but "x.DATAMODEL" is left as is.
     */
    protected static String removeExtension(String fileName, String extension)
    {
        if (!StringUtilities.isEmpty(fileName) && fileName.endsWith(extension))
        {
            fileName = fileName.substring(0, fileName.length() - extension.length());
        }
        return fileName;
    }
    /**
     * Appends the extension only when it is not already present, so calling it twice has no
     * further effect; null or empty names stay unchanged.
     */
    protected static String addExtension(String fileName, String extension)
    {
        if (!StringUtilities.isEmpty(fileName) && !fileName.endsWith(extension))
        {
            fileName = fileName + extension;
        }
        return fileName;
    }
    public static String addDataModelExtension(String fileName)
    {
        return addExtension(fileName, ".datamodel");
    }
    public static String removeDataModelExtension(String fileName)
    {
        return removeExtension(fileName, ".datamodel");
    }
    public static String addDataSourceExtension(String fileName)
    {
        return addExtension(fileName, ".datasource");
    }
    public static String removeDataSourceExtension(String fileName)
    {
        return removeExtension(fileName, ".datasource");
    }
    public static Locale getDefaultLocale()
    {
        // Reads the default locale from the UI's global settings, queried with a null argument.
        return UI.getInstance().getGlobalSettings(null).getDefaultLocale();
    }
    public static DataMappingRule getRule(DataMappingModel mappingModel, DataModelNode node)
    {
        // A null node has no rule. Otherwise the rule is looked up by the node's path, and the
        // lookup's result, possibly null, is returned as is.
        if (node == null)
        {
            return null;
        }
        final String nodePath = node.getPath();
        DataMappingRule rule = mappingModel.getRules().findRule(nodePath);
        return rule;
    }
    /**
     * Returns false for a null mapping model. Otherwise editing the XPath needs a non-null,
     * non-computed node with no referenced rule on itself or any ancestor, and its own rule, if
     * any, must have no mapping owner.
     */
    public static boolean isEnableModifyXPath(DataMappingModel mappingModel, DataModelNode dataModelNode)
    {
        if (mappingModel != null)
        {
            boolean disableAllRuleDetail = false;
            boolean enabledModify = false;
            // The walk starts at the node itself and climbs through getParentNode, stopping at the
            // first referenced rule found.
            for (DataModelNode node = dataModelNode; node != null; node = node.getParentNode())
            {
                DataMappingRule rule = getRule(mappingModel, node);
                if (rule != null && rule.isReferencedRule())
                {
                    disableAllRuleDetail = true;
                    break;
                }
            }
            final DataMappingRule rule = getRule(mappingModel, dataModelNode);
            enabledModify = !disableAllRuleDetail && dataModelNode != null && !dataModelNode.isComputed() && (rule == null || rule.getMappingOwner() == null);
            return enabledModify;
        }
        return false;
    }
    public static void generateMappingData(DataModelNode rootNode, String filename) throws CoreException, IOException
    {
        // Convenience overload; the string is used directly as a java.io.File path.
        final File file = new File(filename);
        generateMappingData(rootNode, file);
    }
    public static void generateMappingData(DataModelNode rootNode, File file) throws CoreException, IOException
    {
        // The size estimate is used only as the StringWriter's starting capacity, so a wrong
        // estimate costs extra reallocations but never changes the output.
        final int sizeMappingData = calcSizeMappingData(rootNode, 0);
        final StringWriter w = new StringWriter(sizeMappingData);
        generateMappingData(rootNode, 0, w);
        final StringReader r = new StringReader(w.toString());
        // The whole document is built in memory first and then copied to the file through a
        // FileWriter, which uses the platform default charset.
        FileWriter fileW = new FileWriter(file);
        StreamUtilities.copy(r, fileW);
        fileW.close();
    }
    /**
     * Recursively estimates the characters generateMappingData will write for this subtree,
     * including the doubling for multiple nodes.
     */
    private static int calcSizeMappingData(DataModelNode node, int level)
    {
        int result = 0;
        // estimate length of node
        // <></> => 5
        // \n => 1
        final int nameLength = node.getName().length();
        // The per-node estimate counts the open and close tags, line breaks and two characters per
        // indent level, plus a content allowance: 4 for a parent, otherwise the name length plus
        // 2, clamped to 10..100. Example: leaf "id" at level 1 gives 4 + 5 + 2 + 10 + 2 = 21.
        final int sizeNode = 2 * nameLength + 5 + 2 + (node.getChildLength() > 0 ? 4 : Math.min(Math.max(nameLength + 2, 10), 100)) + level * 2;
        int sizeSchildren = 0;
        for (DataModelNode child : node.getChildren())
        {
            sizeSchildren += calcSizeMappingData(child, level + 1);
        }
        final int size = sizeNode + sizeSchildren;
        // A multiple node's whole subtree is written twice, so its estimate is doubled to match.
        result += size * (node.isMultiple() ? 2 : 1);
        return result;
    }
    /**
     * Writes the node as XML indented with one tab per level, recursing into children; a multiple
     * node is written twice so sample data shows a repetition.
     */
    private static void generateMappingData(DataModelNode node, int level, Writer w) throws IOException
    {
        final List<de.dorrevia.mtext.format.datamapping.DataModelNode> children = node.getChildren();
        final String name = node.getName();
        final boolean multiple = node.isMultiple();
        final int size = multiple ? 2 : 1;
        for (int mi = 0; mi < size; mi++)
        {
            // A node with children gets its open and close tags on separate lines around the
            // children; a leaf is written on one line with a sample value chosen by its data type.
            if (node.getChildLength() > 0)
            {
                for (int i = 0; i < level; i++)
                {
                    w.write("\t");
                }
                w.write("<");
                w.write(name);
                w.write(">");
                w.write("\n");
                for (DataModelNode child : children)
                {
                    generateMappingData(child, level + 1, w);
                }
                for (int i = 0; i < level; i++)
                {
                    w.write("\t");
                }
                w.write("</");
                w.write(name);
                w.write(">");
                w.write("\n");
            }
            else
            {
                for (int i = 0; i < level; i++)
                {
                    w.write("\t");
                }
                w.write("<");
                w.write(name);
                w.write(">");
                final DataModelNode.DataModelNodeDataType dataType = node.getDataType();
                switch (dataType)
                {
                case TEXT:
                {
                    // TEXT leaves contain "_" plus their name, and the second copy of a multiple
                    // leaf adds "[1]". Example: multiple leaf "name" at level 1 writes
                    // "\t<name>_name</name>" and then "\t<name>_name[1]</name>".
                    w.write("_" + name);
                    if (mi > 0)
                    {
                        w.write("[" + mi + "]");
                    }
                    break;
                }
                case NUMBER:
                {
                    // NUMBER samples are the current time in milliseconds modulo 100, so always 0
                    // to 99 and different from run to run.
                    w.write(Long.toString(System.currentTimeMillis() % 100));
                    break;
                }
                case DATETIME:
                {
                    // The current time is serialized with DataModelNodeValueSerializer and then
                    // formatted through the node's input format with the JVM default locale.
                    final Date date = new Date(System.currentTimeMillis());
                    final String serializedDate = DataModelNodeValueSerializer.serialize(date);
                    final String dateValue = node.getInputFormat().format(serializedDate, Locale.getDefault());
                    w.write(dateValue);
                    break;
                }
                case BOOLEAN:
                {
                    // The boolean sample depends on whether the current millisecond count is even
                    // (false) or odd (true).
                    w.write(System.currentTimeMillis() % 2 == 0L ? Boolean.FALSE.toString() : Boolean.TRUE.toString());
                    break;
                }
                // Any other data type produces an empty element.
                default:
                    break;
                }
                w.write("</");
                w.write(name);
                w.write(">");
                w.write("\n");
            }
        }
    }
    public static String getDataModelNodePath(DataModelNode node)
    {
        final String path = node.getPath();
        return path;
    }
    public static void resetCopySubtree(DataMappingModel mappingModel, DataModelNode node)
    {
        if (node == null)
        {
            return;
        }
        DataModelNode nodel = node;
        // Only ancestors are visited, because the walk starts at the parent: copySubtree is
        // cleared on each ancestor rule, while the node's own rule is left untouched.
        for (node = nodel.getParentNode(); node != null; node = node.getParentNode())
        {
            DataMappingRule rule = getRule(mappingModel, node);
            if (rule != null)
            {
                rule.setCopySubtree(false);
            }
        }
    }
    public static SourceModelNode getChildByDataModelNodeName(SourceModelNode parentSourceModelNode, DataModelNode dataModelNode)
    {
        final String nodeName = dataModelNode.getName();
        return getChildByDataModelNodeName(parentSourceModelNode, nodeName);
    }
    public static SourceModelNode getChildByDataModelNodeName(SourceModelNode parentSourceModelNode, String dataModelNodeName)
    {
        // A null name matches nothing. Otherwise the first child whose name
        // DataModelNodeNameMatcher accepts is returned, so with several matches the earlier child
        // in getChildren() wins.
        if (dataModelNodeName != null)
        {
            for (SourceModelNode child : parentSourceModelNode.getChildren())
            {
                if (DataModelNodeNameMatcher.matches(child.getName(), dataModelNodeName))
                    return child;
            }
        }
        return null;
    }
    public static DataMappingRule setRule(final DataMappingModel mappingModel, final DataModelNode node, final String xpath, final boolean copySubtree,
        final boolean preserveSpaces, String submappingRef, DataMappingRule.SortCollection sortCollection)
    {
        // Resolves the node to its path, the key the rule set uses, and delegates to the
        // path-based overload.
        String path = getDataModelNodePath(node);
        return setRule(mappingModel, path, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection);
    }
    public static DataMappingRule setRule(final DataMappingModel mappingModel, String dataModelNodePath, final String xpath, final boolean copySubtree,
        final boolean preserveSpaces, String submappingRef, DataMappingRule.SortCollection sortCollection)
    {
        // Returns whatever putRule returns for the path, with all options passed through
        // unchanged.
        return mappingModel.getRules().putRule(dataModelNodePath, xpath, copySubtree, preserveSpaces, submappingRef, sortCollection);
    }
    public static void removeRule(final DataMappingModel mappingModel, final DataModelNode node)
    {
        // Removes the rule stored under the node's path.
        final String path = getDataModelNodePath(node);
        mappingModel.getRules().removeRule(path);
    }
    public static String evaluateXPath(InputStream xmlStream, String expression) throws XPathExpressionException
    {
        // A new XPath object is created per call, and the stream is consumed by this single
        // evaluation; the result is the expression's string value.
        final XPath xPath = XPathFactory.newInstance().newXPath();
        final InputSource source = new InputSource(xmlStream);
        final String result = xPath.evaluate(expression, source);
        return result;
    }
    public static String[] evaluateXPaths(InputStream xmlStream, String[] expressions) throws XPathExpressionException, IOException
    {
        // The stream is read fully into memory so that each expression can be evaluated against
        // its own fresh input.
        final byte[] content = StreamUtilities.toByteArray(xmlStream);
        return evaluateXPaths(content, expressions);
    }
    public static String[] evaluateXPaths(byte[] content, String[] expressions) throws XPathExpressionException
    {
        final XPath xPath = XPathFactory.newInstance().newXPath();
        String[] result = new String[expressions.length];
        for (int i = 0, sizei = expressions.length; i < sizei; i++)
        {
            String expression = expressions[i];
            // Each expression re-parses the bytes from a new ByteArrayInputStream, because one
            // InputSource's stream can be read only once. result[i] belongs to expressions[i].
            final InputSource source = new InputSource(new ByteArrayInputStream(content));
            result[i] = xPath.evaluate(expression, source);
        }
        return result;
    }
    /**
     * Same resolution as the string overload, but on NodeName segments compared by QName. Unlike
     * the string version it does not treat absolute input specially, and a ".." on an empty list
     * throws IndexOutOfBoundsException.
     */
    public static List<NodeName> absolutePath(List<NodeName> relativePathText, List<NodeName> rootPathText)
    {
        // A single "." segment returns the root list object itself, not a copy; every other input
        // returns a new list.
        if (relativePathText.size() == 1 && relativePathText.get(0).getQName().equals("."))
        {
            return rootPathText;
        }
        List<NodeName> absolutePathSegmentsList = new ArrayList<NodeName>();
        absolutePathSegmentsList.addAll(rootPathText);
        for (int i = 0, sizei = relativePathText.size(); i < sizei; i++)
        {
            final NodeName pathSegment = relativePathText.get(i);
            if (".".equals(pathSegment.getQName())) // $NON-NLS-1$
            {
                continue;
            }
            else if ("..".equals(pathSegment.getQName())) // $NON-NLS-1$
            {
                absolutePathSegmentsList.remove(absolutePathSegmentsList.size() - 1);
            }
            else
            {
                absolutePathSegmentsList.add(pathSegment);
            }
        }
        return absolutePathSegmentsList;
    }
    /**
     * Pairs the data source with the loaded model so callers keep the data source even when the
     * model is null. Its private constructor means instances come only from loadSourceModel.
     */
    public static class LoadSourceModelResult
    {
        private final DataSource mDataSource;
        private final SourceModel mSourceModel;
        private LoadSourceModelResult(DataSource dataSource, SourceModel sourceModel)
        {
            super();
            mDataSource = dataSource;
            mSourceModel = sourceModel;
        }
        public DataSource getDataSource()
        {
            return mDataSource;
        }
        public SourceModel getSourceModel()
        {
            return mSourceModel;
        }
    }
    public static String[] toXPathTokens(String xpath)
    {
        // Drops one leading "/" before splitting, so "/a/b" and "a/b" both give [a,b].
        // String.split drops trailing empty segments, so "a/b/" also gives [a,b], while "a//b"
        // keeps an empty middle segment.
        if (isAbsoluteMappingXPath(xpath))
        {
            xpath = xpath.substring(1);
        }
        String[] split = xpath.split("/");
        return split;
    }
    public static boolean isAbsoluteMappingXPath(String xPath)
    {
        // A null path counts as not absolute.
        if (xPath != null && xPath.startsWith("/"))
        {
            return true;
        }
        return false;
    }

    /**
     * Follows the JFace convention, where a null return means valid and a string is the error
     * message shown to the user.
     */
    public static class ScenarioLabelInputValidator implements IInputValidator
    {
        @Override
        public String isValid(String newText)
        {
            final String illegalChars = ",|";
            // Each character must be alphanumeric or anything other than ',' or '|', and '+' needs
            // at least one. Example: "Test 1" is valid, while "a,b" and the empty string are not.
            final String pattern = "(\\p{Alnum}|[^" + illegalChars + "])+";
            boolean matches = newText.matches(pattern);
            if (matches)
                return null;
            final String msg = Messages.getString("DocumentDataBindingEditor.TestPage.SCENARIO_NAME_INVALID");
            return msg;
        }
    }

    /**
     * Keeps a prefix-to-URI map and its inverse in step, so each prefix maps to exactly one URI
     * and each URI to exactly one prefix.
     */
    public static class NamespaceMap
    {
        private java.util.Map<String, String> mNamespaces = new HashMap<String, String>();
        private java.util.Map<String, String> mPrefixes = new HashMap<String, String>();
        public String getNamespace(String prefix)
        {
            return mNamespaces.get(prefix);
        }
        public String getPrefix(String uri)
        {
            return mPrefixes.get(uri);
        }
        public void loadNamespaces(java.util.Map<String, String> namespaces)
        {
            if (namespaces == null)
            {
                return;
            }

            for (Map.Entry<String, String> entry : namespaces.entrySet())
            {
                String key = entry.getKey();
                String uri = entry.getValue();
                // An entry is taken only when neither its prefix nor its URI is present yet, so
                // the first occurrence wins; with an unordered input map, which duplicate counts
                // as first depends on iteration order.
                if (!mNamespaces.containsKey(key) && !mPrefixes.containsKey(uri))
                {
                    mNamespaces.put(key, uri);
                    mPrefixes.put(uri, key);
                }
            }
        }

        /**
         * Returns the internal map itself, so changes made by a caller bypass the pairing kept in
         * mPrefixes.
         */
        public java.util.Map<String, String> getNamespaces()
        {
            return mNamespaces;
        }
    }

    /**
     * Collects the files accepted by the dialog filter. The same instance can be passed to several
     * accept calls, and its list keeps growing across them.
     */
    public static class DataMappingVisitor implements IResourceVisitor
    {
        private List<IFile> mResult;
        private boolean mSimpleResult;
        private IFileDialogFilter mDialogFilter;

        public DataMappingVisitor(IFileDialogFilter dialogFilter, boolean simpleResult)
        {
            super();
            this.mResult = new ArrayList<IFile>();
            mDialogFilter = dialogFilter;
            mSimpleResult = simpleResult;
        }
        @Override
        public boolean visit(IResource resource) throws CoreException
        {
            // In simple mode, once a file has been found every later visit returns false at once,
            // so no further folders are descended.
            if (mSimpleResult && !mResult.isEmpty())
            {
                return false;
            }
            if (resource instanceof IFile)
            {
                IFile file = (IFile) resource;
                // The contains check prevents duplicates when scopes overlap, as when the
                // workspace root is visited after the project has already been scanned.
                if (!mResult.contains(file))
                {
                    if (mDialogFilter.accept(file))
                    {
                        mResult.add(file);
                    }
                }
            }
            // Returning true tells Eclipse to keep descending into this resource's members.
            return true;
        }
        public List<IFile> getResult()
        {
            return mResult;
        }
        /**
         * Searches ever wider scopes, starting with the context's parent folder, then its project
         * (skipped if the parent is the project) and then the workspace root. It returns the
         * visitor's list after the first scope that produces a match, or null when none does.
         */
        public static List<IFile> search(IResource contextResource, String dataModelFilename) throws CoreException
        {
            IProject contextProject = contextResource.getProject();
            IContainer contextParent = contextResource.getParent();
            final DataMappingFileDialogPage.DialogFilter dialogFilter = new DataMappingFileDialogPage.DialogFilter(contextProject, dataModelFilename);
            DataMappingVisitor dataMappingVisitor = new DataMappingVisitor(dialogFilter, false);
            List<IResource> processesResources = new ArrayList<IResource>();
            processesResources.add(contextParent);
            if (!contextParent.equals(contextProject))
                processesResources.add(contextProject);
            processesResources.add(WorkspaceResourceUtils.getWorkspaceRoot());
            for (IResource res : processesResources)
            {
                res.accept(dataMappingVisitor);
                List<IFile> result = dataMappingVisitor.getResult();
                if (!result.isEmpty())
                {
                    return result;
                }
            }
            return null;
        }
    }
}
