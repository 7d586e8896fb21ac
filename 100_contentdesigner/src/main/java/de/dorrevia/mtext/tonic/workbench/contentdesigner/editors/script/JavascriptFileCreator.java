/*
 * Builds the text of one JavaScript file from a sequence of script contributions. Each non-empty
 * script is preceded by a marker comment naming a resource path and the script's ID. create walks
 * the contributions in order, and constructRowIdent picks the path for each marker. That path is
 * the template by default, or else a ref, an enclosing part reference's URI or an action link's
 * part URI, depending on the contribution and contributor kind. Paths are resolved through the
 * ResourceLoaderContext held in the ContextRegistry when one is registered.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.ScriptPathUtil;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class JavascriptFileCreator {
	/**
	 * Prefix of the comment row ident like <code>"//__Script: &lt;file&gt;; &lt;id&gt;"</code>
	 * which marks a script in the javascript-file content.
	 */
	public static final String SCRIPT_COMMENT = "//__Script"; //$NON-NLS-1$

	private Iterable<ScriptContribution> mContributions;
	private DocumentName mTemplateName;
	
	/**
	 * Creates a new <code>JavascriptFileCreator</code>.
	 * @param contributions Iterable containing the <code>ScriptContributions</code> to build the javascript-file
	 * @param templateName the <code>DocumentName</code> of the template used for the row idents
	 */
	public JavascriptFileCreator(Iterable<ScriptContribution> contributions, DocumentName templateName) {
		mContributions = contributions;
		mTemplateName = templateName;	
	}
	
	/**
	 * Creates a javascript-file content using the commentary row ident format for the script editors.
	 * @return A string containing the javascript-file content.
	 */
	public String create() {
		StringBuilder fileContent = new StringBuilder();
		// index counts scripts already written, so only scripts after the first get a leading
		// newline; two scripts give "m1\ns1\n\nm2\ns2\n".
		int index = 0;
		for (ScriptContribution scriptContribution : mContributions) {
			String script = scriptContribution.getScript();
			// Empty scripts get no marker and do not advance index.
			if (!Utils.isEmpty(script)) {
				String rowIdent = constructRowIdent(scriptContribution, mTemplateName);
				fileContent.append(index == 0 ? "" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				fileContent.append(rowIdent);
				fileContent.append("\n"); //$NON-NLS-1$
				fileContent.append(script);
				fileContent.append("\n"); //$NON-NLS-1$
				index++;
			}
		}
		return fileContent.toString();
	}
	
	/**
	 * Loads resourcePath relative to base and returns the URI form of the loaded document's name.
	 * resourcePath is returned unchanged when it is empty, when no loader is registered, or when
	 * loading throws ResourceLoaderException.
	 */
	private static String getResourcePath(FolderName base, String resourcePath) {
		if (! Utils.isEmpty(resourcePath)) {
			ContextRegistry contextRegistry = ContextRegistry.getInstance();
			ResourceLoaderContext loader = (ResourceLoaderContext) contextRegistry.get(ResourceLoaderContext.class);
			if (loader != null) {
				try {
					DocumentName documentName = loader.loadResource(base, DocumentName.fromPath(resourcePath)).getName();
					return ScriptPathUtil.generateDocNamePathURI(documentName);
				} catch (ResourceLoaderException e) {
					return resourcePath;
				}				
			}
		}
		return resourcePath;
	}
	
	/**
	 * Builds the commentary row ident for the script contribution and DocumentName
	 * @return A comment looking like <code>//__Script: &lt;file&gt;; &lt;id&gt;</code>.
	 */
	public static String constructRowIdent(ScriptContribution scriptContribution, DocumentName sourceName) {
		ScriptContributor scriptContributor = scriptContribution.getContributor();	
		FolderName base = scriptContributor.getBase();	
		// The template name is the default path for the marker.
		String source = getResourcePath(base, sourceName.toString());	
		String ref = scriptContribution.getRef();	
		Object contributorSource = scriptContributor.getSource();
		// A non-empty contribution ref replaces the template path only when the contributor's
		// source is an Element.
		if ((contributorSource instanceof Element) && (ref != null) && (ref.length() > 0)) {
			source = getResourcePath(base, ref);				
		}
		// Data-param contributions discard any ref result and start again from the template. They
		// then climb to the nearest PartRef ancestor, stopping before the root element, which has
		// no parent. If none is found, the template path stays. When the PartRef has no URI and
		// the child just below it is a Part, that part's resolved URI is used.
		if (scriptContribution instanceof DataParamScriptContribution) {
			source = getResourcePath(base, sourceName.toString());
			Element element = (Element)scriptContributor.getSource();
			Element prev = element;
			for (Element temp = element.getParent(); temp.getParent() != null; temp = temp.getParent()) {
				if (temp instanceof PartRef) {
					PartRef partRef = (PartRef)temp;
					String uri = partRef.getUri();
					if (uri == null && prev instanceof Part) {
						Part part = (Part)prev;
						uri = part.getResolvedUri(); 
					}
					source = getResourcePath(base, uri);
					break;
				}					
				prev = temp;
			}				
		} else {
			 // Target and output-settings contributors use their own ref when it is non-empty,
			 // overriding the contribution's ref.
			 if (scriptContributor instanceof TargetScriptContributor) {
				TargetScriptContributor targetScriptContributor = (TargetScriptContributor)scriptContributor;
				ref = targetScriptContributor.getRef();
				if (ref != null && ref.length() > 0) {
					source = getResourcePath(base, ref);
				}
			} else if (scriptContributor instanceof OutputSettingsScriptContributor) {
				OutputSettingsScriptContributor targetScriptContributor = (OutputSettingsScriptContributor)scriptContributor;
				ref = targetScriptContributor.getRef();			
				if (ref != null && ref.length() > 0) {
					source = getResourcePath(base, ref);
				}
			} else if (scriptContributor instanceof ActionLinkContributor) {
				ActionLinkContributor actionLinkContributor = (ActionLinkContributor)scriptContributor;
				Part part = actionLinkContributor.getPart();
				 Element parent = part.getParent();
				if (parent instanceof PartRef) {
					PartRef partRef = (PartRef)parent;
					String uri = partRef.getUri();
					if (uri == null) {
						uri = part.getResolvedUri();
					}					
					source = getResourcePath(base, uri);
				}
			}
		}
		String id = scriptContribution.getID();
		String result = constructIdForScriptEditor(id, source);
		return result;
	}

	/**
	 * Example: id "x" and fileName "a/b.js" give "//__Script: a/b.js; x".
	 */
	public static String constructIdForScriptEditor(String id, String fileName) {
		return SCRIPT_COMMENT + ": " + fileName + "; " + id; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
}
