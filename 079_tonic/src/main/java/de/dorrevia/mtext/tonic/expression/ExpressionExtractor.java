/*
 * Finds expressions in DOM elements or output settings and works out which data node definitions
 * their paths point to, keeping each match as a candidate with a path and alias. Each extract call
 * resets the shared lists and collects expression infos through the visitor. For elements it also
 * parses the forEach scripts of enclosing parts into additional infos. It then gathers the data
 * definitions of the parts above each expression, expands paths that start with a forEach name or
 * alias, matches them against the definitions and drops candidates already defined in the given
 * elements. Each step reads what the step before it filled, so the order matters.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionExtractor {

	private ExpressionParser mParser;

	/**
	 * Filled by the visitor; adjustPaths later edits the path lists of these infos in place.
	 */
	private List<ExpressionInfo> mExpressionInfos;

	/**
	 * Definitions taken from the parts above the expressions, without duplicates by equals.
	 */
	private List<AbstractDataNodeDef> mAvailableDefinitions;

	/**
	 * Result map, keyed by the definition a path resolves to, holding the path text and alias used
	 * for it.
	 */
	private Map<AbstractDataNodeDef, CandidateParamAttributes> mCandidates;

	private List<String> mAdditionalParametres;

	/**
	 * Holds one info per forEach part with a non-empty script: the first expression parsed from
	 * that script.
	 */
	private ArrayList<ExpressionInfo> mAdditionalInfos;

	private ExpressionVisitor mExpressionVisitor;

	public ExpressionExtractor() {
		init();
	}

	private void init() {
		mParser = new ExpressionParser();
		mExpressionVisitor = new ExpressionVisitor();
	}

	/**
	 * Extrahiert die Expressions.
	 *
	 * @param elements
	 */
	public void extract(List<Element> elements) {
		// Fresh lists are created on every call, so results of an earlier call are not mixed in;
		// collections handed out before keep their old content.
		initBeforeExtract();
		findAndParseExpressions(elements);
		findAndCollectDataDefinitions();
		adjustPaths();
		findCandidates();
		filterCandidates(elements);
	}
	
	/**
	 * Extrahiert die Expressions.
	 *
	 * @param outputSettings
	 */
	public void extract(OutputSettings outputSettings) {
		initBeforeExtract();
		// Only the output settings are visited and no forEach script is parsed, so
		// mAdditionalInfos stays empty and adjustPaths changes nothing here.
		findAndParseExpressions(outputSettings);
		findAndCollectDataDefinitions();
		adjustPaths();
		findCandidates();
		// The parent of the output settings is the only element checked for definitions that
		// already exist.
		filterCandidates(Collections.singletonList(outputSettings.getParent()));
	}

	private void initBeforeExtract() {
		mExpressionInfos = new ArrayList<>();
		mAdditionalInfos = new ArrayList<>();
		mAvailableDefinitions = new ArrayList<>();
		mCandidates = new HashMap<>();
	}

	/**
	 * Passt die Pfade an.
	 */
	@SuppressWarnings("unchecked")
	private void adjustPaths() {
		// For each expression, each forEach info it refers to replaces the expression's first
		// segment with the forEach path. Example: forEach path [order, items] with alias "$item"
		// and expression path [item, price] gives [order, items, price], with threshold "items".
		for (ExpressionInfo expressionInfo : mExpressionInfos) {
			List<String> expressionInfoPathList = expressionInfo.getPathList();
			for (ExpressionInfo additionalExpressionInfo : mAdditionalInfos) {
				List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
				// A new list per match, so the recursion below may reuse every other forEach info;
				// it also stops a forEach whose last segment equals its first from matching itself
				// over and over.
				List<ExpressionInfo> usedAdditionalInfos = new ArrayList<>();
				if (isReferencedAdditionalInfo(expressionInfo, additionalExpressionInfo)) {
					expressionInfo.setAlias(additionalExpressionInfo.getAlias());
					// Only this outer match sets alias and threshold; matches found by the
					// recursion below only extend the path.
					expressionInfo.setDataNodeDefNameThreshold(additionalEIPathList.get(additionalEIPathList.size() - 1));
					expressionInfoPathList.remove(0);
					expressionInfoPathList.addAll(0 ,additionalEIPathList);
					usedAdditionalInfos.add(additionalExpressionInfo);
					// The new first segment may name an outer forEach, so the expansion repeats
					// until no unused info matches.
					adjustPaths(expressionInfo, usedAdditionalInfos);
				}
			}
		}
	}

	/**
	 * Gibt zurück ob eine AdditionalExpressionInfo von einer anderen referenziert wird.
	 *
	 * @param expressionInfo
	 * @param additionalExpressionInfo
	 * @return
	 */
	private boolean isReferencedAdditionalInfo(ExpressionInfo expressionInfo, ExpressionInfo additionalExpressionInfo) {
		List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
		String name = additionalEIPathList.get(additionalEIPathList.size() - 1);
		String alias = additionalExpressionInfo.getAlias();
		List<String> expressionInfoPathList = expressionInfo.getPathList();
		String expressionPath = expressionInfoPathList.get(0);
		return expressionPath.equals(name) ||
		("$" + expressionPath).equals(alias) ||
		expressionPath.equals(alias);
	}

	/**
	 * Returns the first additional info whose non-null alias equals the given alias or whose last
	 * path segment equals the name, or null when none does.
	 */
	private ExpressionInfo findAdditionalInfo(String name, String alias) {
		for (ExpressionInfo additionalExpressionInfo : mAdditionalInfos) {
			List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
			String aeiName = additionalEIPathList.get(additionalEIPathList.size() - 1);
			String aeiAlias = additionalExpressionInfo.getAlias();
			if ((aeiAlias != null && aeiAlias.equals(alias)) || aeiName.equals(name)) {
				return additionalExpressionInfo;
			}
		}
		return null;
	}

	/**
	 * Passt die Pfade an. An der Stelle, an der mit dem Alias auf ein ForEach referenziert wird,
	 * wird der Pfad mit den Pfaden des ForEach erweitert.
	 *
	 * @param expressionInfo
	 * @param usedExpressionInfos
	 */
	private void adjustPaths(ExpressionInfo expressionInfo, List<ExpressionInfo> usedExpressionInfos) {
		// Same expansion as above, skipping infos already used for this expression.
		for (ExpressionInfo additionalExpressionInfo : mAdditionalInfos) {
			if (!usedExpressionInfos.contains(additionalExpressionInfo)) {
				List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
				List<String> expressionInfoPathList = expressionInfo.getPathList();
				if (isReferencedAdditionalInfo(expressionInfo, additionalExpressionInfo)) {
					expressionInfoPathList.remove(0);
					expressionInfoPathList.addAll(0, additionalEIPathList);
					usedExpressionInfos.add(additionalExpressionInfo);
					adjustPaths(expressionInfo, usedExpressionInfos);
				}
			}
		}
	}

	/**
	 * Findet alle Expressions in der Liste von Elements.
	 *
	 * @param elements
	 */
	private void findAndParseExpressions(List<Element> elements) {
		for (Element element : elements) {
			searchForExpression(element);
			searchInParts(element, SearchParams.ForEach);
		}
	}
	
	/**
	 * Findet alle Expressions in den OutputSettings.
	 *
	 * @param outputSettings
	 */
	private void findAndParseExpressions(OutputSettings outputSettings) {
		if (outputSettings != null) {
			mExpressionInfos.addAll(mExpressionVisitor.searchForExpression(outputSettings));
		}
	}

	/**
	 * Durchsucht das Element nach Expressions.
	 * 
	 * @param element
	 */
	public void searchForExpression(Element element) {
		mExpressionInfos.addAll(mExpressionVisitor.searchForExpression(element));
	}

	/**
	 * Findet alle Datendefinitionen in den Parts oberhalb der ExpressionInfos.
	 */
	private void findAndCollectDataDefinitions() {
		for (ExpressionInfo expressionInfo : mExpressionInfos) {
			searchInParts(expressionInfo.getElement(), SearchParams.DataNodeDef);
		}
	}

	/**
	 * Sucht die Part-Objekte vom Parent bis zum Root.
	 * 
	 * @param element
	 * @param param
	 */
	private void searchInParts(Element element, SearchParams param) {
		if (element instanceof ExtensionDef && ((ExtensionDef) element).getExtension() != null) {
			searchInParts(((ExtensionDef) element).getExtension(), param);
		}
		if (element instanceof Part part) {
			if (SearchParams.DataNodeDef.equals(param)) {
				addDataDefinitionToList(part.getSerializedDataDefinition());
			} else if (SearchParams.ForEach.equals(param)) {
				ForEach forEach = part.getForEach();
				if (forEach != null && !Utils.isEmpty(forEach.getScript())) {
					// Infos created here are of type ADDITIONAL_FOR_EACH and point to the part
					// that owns the forEach.
					ExpressionInfoFactories.AbstractExpressionInfoFactory<Part> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ADDITIONAL_FOR_EACH, null, part);
					List<ExpressionInfo> parseResult = mParser.parse(forEach.getScript(), expressionInfoFactory);
					// Only the first parsed expression stands for the forEach, so the script must
					// parse to at least one.
					ExpressionInfo forEachParent = parseResult.get(0);
					if (Utils.isNotEmpty(forEach.getAlias())) {
						forEachParent.setAlias(forEach.getAlias());
					}
					// Several expressions can reach the same part, so a part already in the list
					// is not added again.
					if (mAdditionalInfos.stream().filter(info -> info.getElement().equals(forEachParent.getElement())).count() == 0) {
						mAdditionalInfos.add(forEachParent);
					}
					
				}
			}
			// The walk ends at a root part or at a part reached through a part reference.
			if (element instanceof RootPart || element.getParent() instanceof PartRef) {
				return;
			}
		}
		searchInParts(element.getParent(), param);
	}



	/**
	 * Definitonen werden der Liste von verwendbaren Definitionen hinzugefuegt. ExpressionInfo
	 * muessen auf eine der hier gesuchten Definitionen verweisen.
	 *
	 * @param dataDefinition
	 */
	@SuppressWarnings("unchecked")
	private void addDataDefinitionToList(ItemList dataDefinition) {
		// No definitions means nothing to add; only AbstractDataNodeDef items are taken.
		if (dataDefinition == null || dataDefinition.isEmpty()) {
			return;
		}
		for (Object o : dataDefinition) {
			if (o instanceof AbstractDataNodeDef && !mAvailableDefinitions.contains(o)) {
				mAvailableDefinitions.add((AbstractDataNodeDef) o);
			}
		}
	}

	/**
	 * Find all possible candidates for the available defintions. Found candidates will be
	 * added to the candidate map.
	 */
	private void findCandidates() {
		// Matches every expression path against every definition whose name equals the first
		// segment. Without a threshold, a path segment missing from the tree drops that
		// definition. With a threshold, the walk must reach a node named after the threshold;
		// otherwise the definition is skipped.
		for (ExpressionInfo expressionInfo : mExpressionInfos) {
			List<String> pathList = expressionInfo.getPathList();
			String dataNodeDefNameThreshold = expressionInfo.getDataNodeDefNameThreshold();
			next:
			for (AbstractDataNodeDef abstractDataNodeDef				: mAvailableDefinitions) {
				AbstractDataNodeDef result = null;
				// Current path for paramName
				String path = "";
				String alias = "";
				// Actual position in the defintion Tree
				AbstractDataNodeDef actualDataDefinition = abstractDataNodeDef;
				// Definitions whose name differs from the first segment are ignored entirely.
				if (actualDataDefinition.getName().equals(pathList.get(0))) {
					result = abstractDataNodeDef;
					if (Utils.isEmpty(dataNodeDefNameThreshold)) {
						if (pathList.size() > 1) {
							// Descends one child per segment; the result becomes the deepest
							// matched child that has a ref, or stays the root. Example: [customer,
							// address, street] where only address has a ref gives result address
							// and path "customer.address".
							for (int i = 1; i < pathList.size(); i ++) {
								AbstractDataNodeDef resultChild = null;
								String pathPart = pathList.get(i);
								for (DataNodeDef child : actualDataDefinition.getChildren()) {
									if (child.getName().equals(pathPart)) {
										resultChild = child;
										break;
									}
								}
								if (resultChild == null) {
									continue next;
								} else if (resultChild.getRef() != null) {
									result = resultChild;
								}
								actualDataDefinition = resultChild;
							}
							// With a single-segment path, path stays "" and addCandidateToMap
							// falls back to the definition name.
							path = findDataNodeDefPath(result, abstractDataNodeDef, abstractDataNodeDef.getName());
						}
					} else {
						boolean continueSearching = true;
						if (pathList.size() > 1) {
							// Descends only up to the threshold segment and stops at the first
							// segment with no matching child, leaving actualDataDefinition at the
							// last node reached.
							for (int i = 1; i <= pathList.indexOf(dataNodeDefNameThreshold); i ++) {
								if (continueSearching) {
									continueSearching = false;
									String pathPart = pathList.get(i);
									for (DataNodeDef child : actualDataDefinition.getChildren()) {
										if (child.getName().equals(pathPart)) {
											actualDataDefinition = child;
											continueSearching = true;
											break;
										}
									}
								}
							}
						}
						if (actualDataDefinition.getName().equals(dataNodeDefNameThreshold)) {
							// A threshold node without a ref that is not multiple leaves the root
							// definition as result, with empty path and alias.
							if (actualDataDefinition.getRef() != null || (actualDataDefinition.getRef() == null && actualDataDefinition.isMultiple())) {
								if (actualDataDefinition.getRef() != null) {
									AbstractDataNodeDef forEachDataNodeDefinition = actualDataDefinition;
									AbstractDataNodeDef walkedDataDefinition = actualDataDefinition;
									if (pathList.size() >= pathList.indexOf(dataNodeDefNameThreshold) + 1) {
										// Past the threshold, every matched child is entered, but
										// only children with a ref become the result.
										for (int i = pathList.indexOf(dataNodeDefNameThreshold) + 1; i < pathList.size(); i ++) {
											if (continueSearching) {
												continueSearching = false;
												String pathPart = pathList.get(i);
												for (DataNodeDef child : walkedDataDefinition.getChildren()) {
													if (child.getName().equals(pathPart)) {
														if (child.getRef() != null) {
															actualDataDefinition = child;
															
														}
														walkedDataDefinition = child;
														continueSearching = true;
														break;
													}
												}
											}
										}
									}
									// The path starts at the forEach node. Example: threshold
									// "items" with ref and child "product" with ref gives
									// "items.product", which alias "$o" turns into "o.product".
									path = findDataNodeDefPath(actualDataDefinition, forEachDataNodeDefinition, forEachDataNodeDefinition.getName());
									if (!Utils.isEmpty(expressionInfo.getAlias())) {
										String expressionInfoAlias = expressionInfo.getAlias();
										path = path.replaceFirst(forEachDataNodeDefinition.getName(), expressionInfoAlias.startsWith("$") ? expressionInfoAlias.substring(1) : expressionInfoAlias);
									}
									// The alias is kept only when the result is the forEach node
									// itself.
									alias = actualDataDefinition == forEachDataNodeDefinition ? expressionInfo.getAlias() : "";
								} else {
									alias = expressionInfo.getAlias();	
									// A multiple node without a ref is reported by alias when one
									// exists, else by its own name.
									path = Utils.isEmpty(alias)  ? actualDataDefinition.getName() : alias;
								}
								result = actualDataDefinition;
							}	
						} else {
							continue;
						}
					}
					// A definition already in the map keeps the path and alias of the first
					// expression that found it.
					if (mCandidates.containsKey(result)) {
						continue;
					}
					addCandidateToMap(result, abstractDataNodeDef, path, alias);
				}
			}
		}
	}

	/**
	 *
	 * Adds an attribute candidate to list candidates
	 *
	 * @param result
	 * @param resultRoot
	 * @param path
	 */
	private void addCandidateToMap(AbstractDataNodeDef result, AbstractDataNodeDef resultRoot, String path, String alias) {
		// Example: with stored "Livings.Pets.Cat", a new "Livings" removes it and is inserted;
		// with stored "Livings", a new "Livings.Pets.Cat" is rejected. Paths without a dot are not
		// compared this way.
		boolean canInsert = true;
		// Candidates which has to be removed cause a path of a candidate is more detailed
		// #name:Livings#name:Pets#name:Cat
		// -> collect all attributes to upper attribute
		// #name:Livings
		List<AbstractDataNodeDef> toRemove = new ArrayList<>();
		if (path.isEmpty()) {
			path = result.getName();
		}
		for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> e : mCandidates.entrySet()) {
			AbstractDataNodeDef candidate = e.getKey();
			String candidatePath = e.getValue().getPath();
			if (candidatePath.isEmpty()) {
				candidatePath = candidate.getName();
			}
			// If new candidate has a More detailed path
			// then remove this candidate
			if (candidatePath.contains(".") || path.contains(".")) {
				if (candidatePath.length() > path.length() && candidatePath.startsWith(path + ".")) {
					toRemove.add(candidate);
					// If new candidate has a less detailed path
					// then donot add new candidate
				} else if (candidatePath.length() < path.length()
							   && path.startsWith(candidatePath + ".")) {
					canInsert = false;
				}
			}
			// Once rejected, the new candidate stays rejected; it is also rejected when an
			// existing candidate contains it within the same root tree.
			canInsert = canInsert ? !isCandidateChild(result, resultRoot, candidate) : false;
		}
		if (canInsert) {
			mCandidates.put(result, new CandidateParamAttributes(path, alias));
		}
		// Removal happens after the loop, since the entry set is being iterated, and it also
		// happens when the new candidate was rejected.
		if (Utils.isNotEmpty(toRemove)) {
			toRemove.stream().forEach(remove -> mCandidates.remove(remove));
		}
	}

	private static boolean isCandidateChild(AbstractDataNodeDef result, AbstractDataNodeDef resultRoot,
			AbstractDataNodeDef candidate) {
		// True when the candidate has result as a child and the candidate is the result's root or
		// lies inside it.
		return candidate.containsChild(result) && (resultRoot.equals(candidate) || resultRoot.containsChild(candidate));
	}

	/**
	 * Find the path to the found definition.
	 * 
	 * @param result
	 * @param abstractDataNodeDef
	 * @return path until the leaf as string.
	 */
	private String findDataNodeDefPath(AbstractDataNodeDef result, AbstractDataNodeDef abstractDataNodeDef, String path) {
		// Depth-first search from abstractDataNodeDef that appends child names with dots. Example:
		// start "customer", child address gives "customer.address". Returns null when result is
		// not in that subtree.
		if (result.equals(abstractDataNodeDef)) {
			return path;
		}
		for (AbstractDataNodeDef abstractDataNodeDefChild : abstractDataNodeDef
				.getChildren()) {
			String parentPath = path == "" ? abstractDataNodeDefChild.getName() : path + "." + abstractDataNodeDefChild.getName();
			String res = findDataNodeDefPath(result, abstractDataNodeDefChild, parentPath);
			if (res != null) {
				return res;
			}	
		}
		return null;
	}

	/**
	 * Returns the live map, which the next extract call replaces.
	 */
	public Map<AbstractDataNodeDef, CandidateParamAttributes> getDataNodeDefinitionsCandidates() {
		return mCandidates;
	}

	/**
	 * Gibt die Expressions als Liste zurueck.
	 *
	 * @return
	 */
	public List<ExpressionInfo> getExpressionInfos() {
		// Returns the live list, whose path lists adjustPaths has already rewritten.
		return mExpressionInfos;
	}

	/**
	 * Matches are collected first and then removed, so the key set is not changed while it is
	 * being iterated.
	 */
	private void filterCandidates(List<Element> elements) {
		List<AbstractDataNodeDef> toDelete = new ArrayList<>();
		for (AbstractDataNodeDef candidate : mCandidates.keySet()) {
			if (TonicDOMUtils.containDefinition(candidate, elements)) {
				toDelete.add(candidate);
			}

		}
		for (AbstractDataNodeDef candidateToRemove : toDelete) {
			mCandidates.remove(candidateToRemove);
		}
	}

	public List<String> getAdditionalParams() {
		return mAdditionalParametres;
	}

	/**
	 * Chooses what searchInParts collects at each part on its way up.
	 */
	private enum SearchParams {
		ForEach,
		DataNodeDef
	}

	/**
	 * True only when a forEach info from the last element extraction matches the definition name
	 * or alias and its element is an AbstractPart with a non-empty forEach script.
	 */
	public boolean isForEachDataDef(AbstractDataNodeDef definition, String alias) {
		ExpressionInfo expressionInfo = findAdditionalInfo(definition.getName(), alias);
		if (expressionInfo == null) {
			return false;
		}
		Element element = expressionInfo.getElement();
		if (element instanceof AbstractPart) {
			AbstractPart part = (AbstractPart) element;
			ForEach forEach = part.getForEach();
			if (forEach != null && !Utils.isEmpty(forEach.getScript())) {
				return true;
			}
		}
		return false;
	}


}
