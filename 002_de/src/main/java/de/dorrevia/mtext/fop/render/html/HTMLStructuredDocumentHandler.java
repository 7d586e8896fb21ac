package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.csstransformer.CssTransformer;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.format.extensions.keys.KeyInfoObj;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.streamio.UTF8InputStreamReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to perform html rendering based on the structured mode. */
public class HTMLStructuredDocumentHandler extends HTMLDocumentHandler {

	private int mPageSequenceIndex = 0;
	private HTMLElement mStructure;
	private HTMLElement mHeadElement;
	private HTMLElement mBodyElem;

	private List<ReferencedStyle> mReferencedStyles = new ArrayList<ReferencedStyle>();

	private boolean mDocInfoProcessed;
	private boolean mTransformationEnabled;
	private DocInfoObj mDocInfoObj;
	private Configuration mFreeMarkerConfiguration;
	private Map<String, String> mMetadata;
	private String mHtmlTemplateUri;

	private String mWatermarkID;
	private HTMLElement mWatermark;
	private boolean mStartPageSequencePending = false;
	private String mStartPageSequencePendingId = null;

	private HashMap<String, HTMLElement> mNoteLabelMap = new HashMap<String, HTMLElement>();
	private NoteReferenceMap mNoteReferenceMap = new NoteReferenceMap();

	private HTMLElement mPreviousHyphenated;

	private HTMLElement mFootnoteDiv;


	/** Constructor */
	public HTMLStructuredDocumentHandler() {
		super();

		this.initFreeMarker();

		this.mMetadata = new HashMap<String, String>();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endDocument() throws IFException {
		try {
			// Without a template, the raw element tree is written after a DOCTYPE. With a
			// template, the template supplies the whole page.
			Source htmlTemplateSource = this.getSource(this.mHtmlTemplateUri);
			String nodeToString;
			if (htmlTemplateSource != null && htmlTemplateSource instanceof StreamSource) {
				StreamSource streamSource = (StreamSource) htmlTemplateSource;
				InputStreamReader reader = new UTF8InputStreamReader(streamSource.getInputStream(), "UTF-8");
				nodeToString = this.generateHtmlFromTemplate(reader);

			} else {
				this.mGenerator.write("<!DOCTYPE html>", null);
				nodeToString = this.mStructure.toString(true);
			}

			// Only the first referenced style sheet is inlined; any further ones are ignored here.
			if (this.mTransformationEnabled && this.mReferencedStyles != null && this.mReferencedStyles.size() > 0) {
				CssTransformer cssTransformer = new CssTransformer();
				try {
					Source source = this.getSource(this.mReferencedStyles.get(0).getBaseUri());
					if (source instanceof StreamSource) {
						StreamSource streamSource = (StreamSource) source;
						InputStreamReader css = new UTF8InputStreamReader(streamSource.getInputStream(), "UTF-8");
						nodeToString = cssTransformer.transformToInlineStyling(css, nodeToString);
					}
				} catch (Exception e) {
					throw new IFException("CSS transformation exception", e);
				}
			}

			// The generator must be closed before the underlying output stream.
			this.mGenerator.writeln(nodeToString);

			this.mGenerator.close();
			super.closeOutputStream();
		} catch (IOException e) {
			throw new IFException("I/O error in endDocument()", e);
		}
	}


	/**
	 * Generates the html file based on the given template
	 */
	@SuppressFBWarnings("SECFREEM")
	private String generateHtmlFromTemplate(InputStreamReader reader) throws IFException {
		Map freeMarkerModelObject = new HashMap();
		try {

			// headline title
			List<HTMLElement> title = this.mStructure.findNodeByName("title");
			// Templates always get "title" and "body"/"bodyContent", empty when missing. "body"
			// includes the body tag itself; "bodyContent" holds only the active children.
			freeMarkerModelObject.put("title", (title.size() == 0 ? "" : title.get(0).getTextContent()));

			// body content
			List<HTMLElement> body = this.mStructure.findNodeByName("body");
			if (body.size() > 0) {
				freeMarkerModelObject.put("body", body.get(0).toString(true));

				StringBuilder bodyContent = new StringBuilder("");
				for (HTMLElement element : body.get(0).getChildern()) {
					if (element.isActive()) {
						bodyContent.append(element.toString());
					}
				}
				freeMarkerModelObject.put("bodyContent", bodyContent.toString());

			} else {
				freeMarkerModelObject.put("body", "");
				freeMarkerModelObject.put("bodyContent", "");
			}

			// style-sheet content
			List<HTMLElement> cssContent = this.mStructure.findNodeByName("style");
			freeMarkerModelObject.put("styleSheetContent", (cssContent.size() == 0 ? "" : cssContent.get(0).getTextContent()));

			// style sheet(s) reference/links
			switch (this.mReferencedStyles.size()) {
			case 0:
				// no style sheets
				break;
			case 1:
				// only one style sheet
				freeMarkerModelObject.put("styleSheetRef", this.mReferencedStyles.get(0).getBaseUri());
				break;
			default:
				// multiple style sheets
				List<String> refStyles = new ArrayList<String>();
				for (ReferencedStyle refStyle : this.mReferencedStyles) {
					refStyles.add(refStyle.getBaseUri());
				}
				freeMarkerModelObject.put("styleSheetRefs", refStyles);
				break;
			}

			// metadata
			if (this.mMetadata.size() > 0) {
				freeMarkerModelObject.put("metadata", this.mMetadata);
			}

			// The template is parsed from the reader directly. The configured loader only serves
			// includes and imports by name.
			Template template = new Template("templateName", reader, this.mFreeMarkerConfiguration);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(baos, "UTF-8");
			template.process(freeMarkerModelObject, out);

			return new String(baos.toByteArray(), "UTF-8");

		} catch (TemplateException|IOException e) {
			throw new IFException("Creation html document from template failed." + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocumentHeader() throws IFException {
		// The declared charset matches the UTF-8 encoding used for all output.
		this.mHeadElement = new HTMLElement("head");
		this.mStructure.appendChild(this.mHeadElement);
		HTMLElement contentType = new HTMLElement("meta");
		contentType.addAttribute("http-equiv", "Content-Type");
		contentType.addAttribute("content", "text/html; charset=UTF-8");
		this.mHeadElement.appendChild(contentType);
	}


	/**
	 * Returns a source (stream) to load the resource requested.
	 * If the URI denotes an absolute url load it directly,
	 * otherwise resolve it relative to the project of the document info.
	 * @param path path of the requested resource
	 * @return source stream
	 * @throws IFException if an error occurs
	 */
	private Source getSource(String path) throws IFException {
		// A null path yields no source, which callers treat as "no template" or "no CSS".
		if (path == null) {
			return null;
		}

		// Until the first DocInfoObj arrives there is no project, so every path is resolved as
		// given.
		FolderName base = (this.mDocInfoObj == null ? null : this.mDocInfoObj.getProject());

		return (this.isAbsolute(path) || base == null
				? this.getUserAgent().resolveURI(path)
				: this.getUserAgent().resolveURI(path, base.toString()));
	}


	/**
	 * Decides whether a resource path is resolved as-is or relative to the document's project.
	 */
	public static boolean isAbsolute(String path) {
		return isAbsolute(path, false);
	}





	@SuppressFBWarnings("SECPTI")
	private static boolean isAbsolute(String path, boolean isMtextPath) {

		try {
			if (path == null) {
				// A null path counts as absolute.
				return true;
			}

			// URLs starting by the mtx-scheme are interpreted as absolute
			if (path.toLowerCase().startsWith("mtx:")) {
				return isAbsolute(path.substring(4), true);

			// UNC-paths are interpreted as absolute
			} else if (path.toLowerCase().startsWith("\\\\")) {
				// Only one backslash is removed, so "\\server\x" is checked as "\server\x".
				return isAbsolute(path.substring(1), true);

			// paths starting by "\LIBRARY\" are interpreted as absolute
			} else if (path.toLowerCase().startsWith("\\library\\")) {
				// Eight characters are removed, keeping the trailing backslash: "\LIBRARY\a\b" is
				// checked as "\a\b".
				return isAbsolute(path.substring(8), true);

			// absolute MTeXt paths
			} else if (isMtextPath) {
				return DocumentName.fromPath(path).getFolderName().isAbsolute();

			// other paths: check whether path is an valid and absolute URL
			} else {
				try {
					// Any string that parses as a URL with a known scheme counts as absolute.
					new URL(path);
					return true;
				} catch (MalformedURLException e) {
					// check whether path is an absolute local system path
					// or it is an MTeXt-path.
					try {
						return Paths.get(path).isAbsolute();
					} catch (InvalidPathException | NullPointerException e1) {
						// Strings the file system rejects are still tried as MTeXt paths.
						return DocumentName.fromPath(path).getFolderName().isAbsolute();
					}
				}
			}

		} catch (Exception ex) {
			// any failure means the path is treated as not absolute
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endDocumentHeader() throws IFException {
		// do nothing
	}

	/**
	 * Handling of all referenced styles.
	 * @throws IFException
	 */
	private void handleReferencedStyles()  throws IFException {
		for (ReferencedStyle refStyle : this.mReferencedStyles) {
			HTMLElement styleElem = null;

			// inline styling (embed style sheet content inside a style element)
			if (refStyle.isInline()) {
				BufferedReader br = null;
				Source source = this.getSource(refStyle.getBaseUri());
				if (!(source instanceof StreamSource)) {
					// Each CSS line is indented six spaces inside one style element. A missing
					// source aborts rendering.
					throw new IFException("The configured CSS resource '" + refStyle.getBaseUri() + "' could not be found.", null);
				}

				InputStream stream = ((StreamSource)source).getInputStream();
				try {
					br = new BufferedReader(CharsetHelper.newInputStreamReader(stream, "UTF-8"));
					styleElem = new HTMLElement("style");
					styleElem.addAttribute("type", "text/css");
					String line;
					StringBuilder sb = new StringBuilder();
					while ((line = br.readLine()) != null) {
						sb.append("      ");
						sb.append(line);
						sb.append("\n");
					}
					String text = sb.toString();
					styleElem.setTextContent(text);

					// clean up
					br.close();
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					throw new IFException("The configured CSS resource '" + refStyle.getBaseUri() + "' could not be read.", e);
				}

			// referenced styling (link to an external css file)
			} else if (!this.mTransformationEnabled) {
				styleElem = new HTMLElement("link");
				styleElem.addAttribute("type", "text/css");
				styleElem.addAttribute("rel", "stylesheet");
				styleElem.addAttribute("href", refStyle.getBaseUri());
			}

			if (styleElem != null) {
				this.mHeadElement.appendChild(styleElem);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocument() throws IFException {
		try {
			this.mGenerator = this.mIsOutputPacked ? new HTMLPackingGenerator(this.outputStream) : new HTMLEmbeddingGenerator(this.outputStream);
			this.mStructure = new HTMLElement("html");

			this.getContext().addStructureTreeChangedListener(new IFContext.StructureTreeChangedListener() {

	            @Override
				public void structureTreeChanged(StructureTree newStructureTree) {
					// The page-sequence index counts within one structure tree, so a new tree
					// starts again at its first page sequence.
					HTMLStructuredDocumentHandler.this.mPageSequenceIndex = 0;
	            }
	        });

		} catch (IOException e) {
			throw new IFException("I/O error in startDocument()", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMimeType() {
        // Must match the MIME type the maker registers.
        return "application/X-kw-html-structured";
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startPageSequence(String id) throws IFException {
		// All page sequences share one body, created on the first sequence. Each sequence gets
		// its own footnote div.
		if (this.mBodyElem == null) {
			this.mBodyElem = new HTMLElement("body");
			this.mStructure.appendChild(this.mBodyElem);
		}
		this.mFootnoteDiv = null;

		//perform the actual startPageSequence at the next startPage-call
		this.mStartPageSequencePending = true;
		this.mStartPageSequencePendingId = id;
	}

	/**
	 * Actually performs {@link #startPageSequence(String)}
	 * @param id id to be used
	 * @throws IFException
	 */
	private void performStartPageSequence(String id) throws IFException {
		StructureTree structureTree = this.getContext().getStructureTree();
		try {
			org.w3c.dom.NodeList pageSequence = structureTree.getPageSequence(this.mPageSequenceIndex);
			this.processStructureTree(pageSequence);
		} catch (IOException e) {
			throw new IFException("I/O error in startPageSequence()", e);
		}

		this.mStartPageSequencePending = false;
		this.mStartPageSequencePendingId = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endPageSequence() throws IFException {
		// Watermarks never carry over into the next page sequence.
		this.mWatermark = null;
		this.mWatermarkID = null;

		this.mStartPageSequencePending = false;
		this.mStartPageSequencePendingId = null;

		// The index advances for every sequence, including those whose structure was never
		// processed, so it stays aligned with the tree's page sequences.
		this.mPageSequenceIndex++;
		this.mPreviousHyphenated = null;
	}


	/**
	 * Transfer a given structure tree to a html-tree.
	 * @param structureTree the structure tree to transfer
	 * @throws IOException
	 */
	private void processStructureTree(org.w3c.dom.NodeList structureTree) throws IOException {
		int n = structureTree.getLength();
		for (int i = 0; i < n; i++) {
			Node node = structureTree.item(i);
			this.processNode(node, this.mBodyElem);
		}

		if (this.mFootnoteDiv != null) {
			this.mBodyElem.appendChild(this.mFootnoteDiv);
		}
	}

	private void processNode(Node nodeToProcess, HTMLElement elemToAppendTo) throws IOException {
		// A null parent means the enclosing node was not mapped, so nothing under it is emitted.
		if (elemToAppendTo != null) {
			String nodeName = nodeToProcess.getLocalName();
			NamedNodeMap attributes = nodeToProcess.getAttributes();
			// Only nodes with attributes (elements) are converted. Text and other nodes are
			// dropped together with their children.
			if (attributes != null) {
				if ("footnote".equals(nodeName)) {
					Node parent = nodeToProcess.getParentNode();
					// A footnote under a note-label is moved into the page sequence's footnote div
					// instead of its own parent. That div is appended to the body after the page
					// sequence's nodes.
					if ("note-label".equals(parent.getLocalName())) {
						if (this.mFootnoteDiv == null) {
							this.mFootnoteDiv = new HTMLElement("div", true);
						}

						elemToAppendTo = this.mFootnoteDiv;
					}
				}

				String structurePointer = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "foi:ptr");
				if (structurePointer != null) {
					// Suffixing the pointer with the structure tree's hash code keeps pointers
					// from different structure trees apart, e.g. "12" becomes "12@4567". Painter
					// lookups must build keys the same way.
					structurePointer = structurePointer + "@" + this.getContext().getStructureTree().hashCode();
				}

				String role = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "role");

				//do not print this element if marked as non printable
	            String print = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "print");
	            // An element whose "print" value is not "true" (case-insensitive) is skipped along
	            // with its whole subtree. A missing attribute means it is printed.
	            if (print != null && !Boolean.parseBoolean(print)) {
	                return;
	            }

	            HTMLElement element;
	            element = FOToHtmlMap.map(nodeName, elemToAppendTo, role, structurePointer, attributes);

	            if (element != null) {
	            	//"style" attribute handling
	                HTMLStructuredDocumentHandler.processNodeAttributte(attributes, element, "style", "class");
	                //"id" attribute handling
	                HTMLStructuredDocumentHandler.processNodeAttributte(attributes, element, "id", "id");
	                //"colspan" attribute handling
	                HTMLStructuredDocumentHandler.processNodeAttributte(attributes, element, "number-columns-spanned", "colspan");
	                //"headers" attribute handling
	                HTMLStructuredDocumentHandler.processNodeAttributte(attributes, element, "header-cell-IDs", "headers");
	            }

	            // If no HTML element was mapped, the children are passed a null parent, and
	            // processNode then drops that whole subtree.
	            org.w3c.dom.NodeList childNodes = nodeToProcess.getChildNodes();
	            int m = childNodes.getLength();
	            for (int j = 0; j < m; j++) {
	                Node item = childNodes.item(j);
	                this.processNode(item, element);
	            }
	        }
		}
	}

	public static void processNodeAttributte(NamedNodeMap attributes, HTMLElement element, String foAttName, String htmlAttName) {
        String txtContent = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, foAttName);
        if (txtContent != null && element != null && htmlAttName != null) {
        	element.addAttribute(htmlAttName, txtContent);
	        }
	}

	/**
	 * Obtains the value of the given foAttName from a set of FO attributes.
	 * @param attributes the FO attributes
	 * @param foAttName name of the FO attribute
	 * @return the attribute value, or <code>null</code> if not present
	 */
	public static String obtainNodeAttributte(NamedNodeMap attributes, String foAttName) {
		if (foAttName != null) {
			Node foAttributeNode = attributes.getNamedItem(foAttName);
	        if (foAttributeNode != null) {
	            String textContent = foAttributeNode.getTextContent();
	            return textContent;
	        }
		}
		return null;
	}





	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IFPainter internalStartPageContent() throws IFException {
		return new HTMLStructuredPainter(this, this.mNoteLabelMap, this.mNoteReferenceMap);
	}

	protected HTMLElement getStructure() {

		return this.mStructure;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFDocumentHandlerConfigurator getConfigurator() {
		return new HTMLDocumentHandlerConfigurator(getUserAgent());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsPagesOutOfOrder() {
		// Structure is consumed by a running page-sequence index, so pages must arrive in order.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endPage() throws IFException {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleExtensionObject(Object extension) throws IFException {

		// generate HTML code for the document metadata (DocumentInfo object)
		if (extension instanceof DocInfoObj
				&& !this.mDocInfoProcessed) {
			HTMLDocInfoHandler htmlDocInfo = new HTMLDocInfoHandler(
					(DocInfoObj) extension, getUserAgent(), this.mDefaultTitle, this.mDefaultAuthor, this.mCopyright);
			htmlDocInfo.appendToElement(this.mHeadElement);
			this.mDocInfoProcessed = true;
			this.mDocInfoObj = (DocInfoObj) extension;

			this.handleReferencedStyles();
		}

		// Keys accumulate across extensions; a repeated key keeps the last value.
		if (extension instanceof KeyInfoObj) {
			KeyInfoObj keyInfoObj = (KeyInfoObj) extension;
			Iterator<KeyValuePair> keys = keyInfoObj.getKeys();
			while (keys.hasNext()) {
				KeyValuePair key = keys.next();
				this.mMetadata.put(key.getKey(), key.getValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
		if (this.mStartPageSequencePending) {
			this.performStartPageSequence(this.mStartPageSequencePendingId);
		}
	}

	/**
	 * The transformation flag applies to all styles, and the last call wins.
	 */
	public  void addRreferencedStyles(String styleBaseUri, boolean inline, boolean transformationEnabled) {

		ReferencedStyle refStyle = new ReferencedStyle(styleBaseUri, inline);
		this.mReferencedStyles.add(refStyle);

		this.mTransformationEnabled = transformationEnabled;
	}



	/**
	 * Simple DTO class storing information on a referenced style.
	 */
	private static class ReferencedStyle {
		private final String mBaseUri;
		private final boolean mInline;

		/**
		 * Creates a sensibly initialized and consistent style reference.
		 * @param styleBaseUri base Uri of a style sheet
		 * @param inline <code>true</code> iff inline styling should be used
		 */
		public ReferencedStyle(String styleBaseUri, boolean inline) {
			// A null URI is rejected up front because rendering passes it to resolution and links.
			if (styleBaseUri == null) {
				throw new IllegalArgumentException("styleBaseUri must not be null!");
			}

			this.mBaseUri = styleBaseUri;
			this.mInline = inline;
		}

		public String getBaseUri() {
			return this.mBaseUri;
		}

		public boolean isInline() {
			return this.mInline;
		}
	}

	/**
	 * Convinience method to set the transformation enable state.
	 * @param transformationEnabled the transformationEnabled to set
	 */
	public void setTransformationEnabled(boolean transformationEnabled) {
		this.mTransformationEnabled = transformationEnabled;
	}

	/**
	 * Returns <code>true</code> iff transformation from 'external-stylsheet-mode' to 'inline-mode' is enabled.
	 * Supposed this mode is supported by the generator.
	 * @return iff transformationEnabled is enabled.
	 */
	public boolean isTransformationEnabled() {
		return this.mTransformationEnabled;
	}

	/**
	 * Adds a html-template (Url)
	 * @param htmlTemplateUri the htmlTemplateUri to be added
	 */
	public void addHtmlTemplate(String htmlTemplateUri) {
		this.mHtmlTemplateUri = htmlTemplateUri;
	}

	private void initFreeMarker() {
        this.mFreeMarkerConfiguration = new Configuration();

        // Set the preferred charset template files are stored in. UTF-8 is
        // a good choice in most applications:
        this.mFreeMarkerConfiguration.setDefaultEncoding("UTF-8");

        this.mFreeMarkerConfiguration.setObjectWrapper(new DefaultObjectWrapper());

        // Don't log exceptions inside FreeMarker that it will thrown at you anyway:
        this.mFreeMarkerConfiguration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

        this.mFreeMarkerConfiguration.setTemplateLoader(new TemplateLoader() {
		    public Object findTemplateSource(String name) throws IOException {
		    	try {
		    		 return HTMLStructuredDocumentHandler.this.getSource(name);
		    	 } catch (IFException e) {
		    		 throw new IOException(e);
		    	 }
		    }

		    public long getLastModified(Object templateSource) {
		     // Return -1 if you don't know, not throw exception
		    	return -1;
		    }

		    public Reader getReader(Object templateSource, String encoding) throws IOException {
		    	// Non-stream sources yield no reader.
		    	if (templateSource == null || !(templateSource instanceof StreamSource)) {
		    		return null;
		    	}

		     return new InputStreamReader(((StreamSource)templateSource).getInputStream(), encoding);
		    }

		    public void closeTemplateSource(Object templateSource) throws IOException {
		     // Do nothing
		    }
		});
	}

	HTMLElement getWatermark(String watermarkId) {
		// A watermark is returned only for the id it was stored with.
		if (watermarkId != null && watermarkId.equals(this.mWatermarkID)) {
			return this.mWatermark;
		}

		return null;
	}

	void setWatermark(String watermarkId, HTMLElement watermark) {
		this.mWatermarkID = watermarkId;
		this.mWatermark = watermark;
	}

	public HTMLElement getPreviousHyphenated() {
		return this.mPreviousHyphenated;
	}

	public void setPreviousHyphenated(HTMLElement previousHyphenated) {
		this.mPreviousHyphenated = previousHyphenated;
	}
}
