/*
 * Finds the data-node definitions that expressions in a template tree refer to, and picks which of
 * them become parameter candidates. Each extract call resets all state, collects expressions
 * through the expression visitor, parses the for-each scripts of enclosing parts into extra path
 * infos, and gathers the serialized data definitions of the parts above each expression.
 * Expression paths are then rewritten so that a leading for-each name or alias becomes the full
 * for-each path, and those paths are matched against the definitions to fill the candidate map.
 * The candidate and expression getters return the results of the last extract call, and null
 * before the first one.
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
	private List<ExpressionInfo> mExpressionInfos;
	private List<AbstractDataNodeDef> mAvailableDefinitions;
	/**
	 * Maps each chosen definition to its parameter path and alias; filled by addCandidateToMap and
	 * pruned by filterCandidates.
	 */
	private Map<AbstractDataNodeDef, CandidateParamAttributes> mCandidates;
	private List<String> mAdditionalParametres;

	/**
	 * One info per part whose for-each script is non-empty, holding the script's parsed path and
	 * the for-each alias.
	 */
	private ArrayList<ExpressionInfo> mAdditionalInfos;
	private ExpressionVisitor mExpressionVisitor;

	/**
	 * Selects what searchInParts gathers while it walks up from an element: for-each scripts or
	 * serialized data definitions.
	 */
	private enum SearchParams {
		ForEach, DataNodeDef,
	}

	public ExpressionExtractor() {
		this.init();
	}

	private void init() {
		this.mParser = new ExpressionParser();
		this.mExpressionVisitor = new ExpressionVisitor();
	}

	/**
	 * The steps must run in this order: adjustPaths needs both expression and for-each infos, and
	 * findCandidates reads the thresholds and aliases that adjustPaths sets.
	 */
	public void extract(List<Element> elements) {
		this.initBeforeExtract();

		this.findAndParseExpressions(elements);
		this.findAndCollectDataDefinitions();
		this.adjustPaths();
		this.findCandidates();
		this.filterCandidates(elements);
	}

	/**
	 * No for-each scripts are parsed on this path, so the additional info list stays empty and
	 * adjustPaths leaves every expression path unchanged.
	 */
	public void extract(OutputSettings outputSettings) {
		this.initBeforeExtract();

		this.findAndParseExpressions(outputSettings);
		this.findAndCollectDataDefinitions();
		this.adjustPaths();
		this.findCandidates();
		// Candidates are filtered against the element that owns the output settings.
		this.filterCandidates(Collections.<Element> singletonList(outputSettings.getParent()));
	}

	/**
	 * Runs at the start of each extract, so results from an earlier call are replaced rather than
	 * merged.
	 */
	private void initBeforeExtract() {
		this.mExpressionInfos = new ArrayList<ExpressionInfo>();
		this.mAdditionalInfos = new ArrayList<ExpressionInfo>();
		this.mAvailableDefinitions = new ArrayList<AbstractDataNodeDef>();
		this.mCandidates = new HashMap<AbstractDataNodeDef, CandidateParamAttributes>();
	}

	// Replaces the leading path element of each expression with the path of the for-each it refers to
	private void adjustPaths() {

		for (ExpressionInfo expressionInfo : this.mExpressionInfos) {
			List<String> expressionInfoPathList = expressionInfo.getPathList();

			for (ExpressionInfo additionalExpressionInfo : this.mAdditionalInfos) {
				List<String> additionalEIPathList = additionalExpressionInfo.getPathList();

				// Created anew for every for-each info, so each top-level match starts its own
				// chain of used infos.
				List<ExpressionInfo> usedAdditionalInfos = new ArrayList<ExpressionInfo>();
				if (this.isReferencedAdditionalInfo(expressionInfo, additionalExpressionInfo)) {
					expressionInfo.setAlias(additionalExpressionInfo.getAlias());
					expressionInfo.setDataNodeDefNameThreshold(additionalEIPathList.get(additionalEIPathList.size() - 1));
					// Example: for-each path [order, items] with alias "$it" and expression path
					// [it, price] gives [order, items, price] with threshold "items"; the
					// recursive call then expands "order" if another for-each path ends with that
					// name.
					expressionInfoPathList.remove(0);
					expressionInfoPathList.addAll(0, additionalEIPathList);
					usedAdditionalInfos.add(additionalExpressionInfo);
					this.adjustPaths(expressionInfo, usedAdditionalInfos);
				}
			}
		}

	}

	/**
	 * An expression refers to a for-each when its first path element equals the last element of
	 * the for-each path, or equals its alias with or without the leading "$". A null alias matches
	 * neither alias test.
	 */
	private boolean isReferencedAdditionalInfo(ExpressionInfo expressionInfo, ExpressionInfo additionalExpressionInfo) {
		List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
		String name = additionalEIPathList.get(additionalEIPathList.size() - 1);
		String alias = additionalExpressionInfo.getAlias();

		List<String> expressionInfoPathList = expressionInfo.getPathList();
		String expressionPath = expressionInfoPathList.get(0);

		if (expressionPath.equals(name) || ("$" + expressionPath).equals(alias) || expressionPath.equals(alias)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first for-each info whose non-null alias equals the given alias or whose last
	 * path element equals the given name, or null when none does.
	 */
	private ExpressionInfo findAdditionalInfo(String name, String alias) {
		for (ExpressionInfo additionalExpressionInfo : this.mAdditionalInfos) {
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
	 * Keeps expanding the new first path element through further for-each infos; the used list
	 * stops an info from being applied twice, so for-each infos that refer to each other cannot
	 * recurse forever.
	 */
	private void adjustPaths(ExpressionInfo expressionInfo, List<ExpressionInfo> usedExpressionInfos) {

		for (ExpressionInfo additionalExpressionInfo : this.mAdditionalInfos) {
			if (!usedExpressionInfos.contains(additionalExpressionInfo)) {
				List<String> additionalEIPathList = additionalExpressionInfo.getPathList();
				List<String> expressionInfoPathList = expressionInfo.getPathList();

				if (this.isReferencedAdditionalInfo(expressionInfo, additionalExpressionInfo)) {
					expressionInfoPathList.remove(0);
					expressionInfoPathList.addAll(0, additionalEIPathList);
					usedExpressionInfos.add(additionalExpressionInfo);
					this.adjustPaths(expressionInfo, usedExpressionInfos);
				}
			}
		}

		return;
	}

	/**
	 * Each element contributes its visited expressions and the for-each scripts of its enclosing
	 * parts.
	 */
	private void findAndParseExpressions(List<Element> elements) {
		for (Element element : elements) {
			this.searchForExpression(element);
			this.searchInParts(element, SearchParams.ForEach);
		}
	}

	private void findAndParseExpressions(OutputSettings outputSettings) {
		if (outputSettings != null) {
			this.mExpressionInfos.addAll(this.mExpressionVisitor.searchForExpression(outputSettings));
		}
	}

	public void searchForExpression(Element element) {
		this.mExpressionInfos.addAll(this.mExpressionVisitor.searchForExpression(element));
	}

	private void findAndCollectDataDefinitions() {
		for (ExpressionInfo expressionInfo : this.mExpressionInfos) {
			searchInParts(expressionInfo.getElement(), SearchParams.DataNodeDef);
		}
	}

	/**
	 * Walks from the element up through its parents, first following an extension definition into
	 * its extension when it has one. The walk stops at a root part or at a part whose parent is a
	 * part reference.
	 */
	private void searchInParts(Element element, SearchParams param) {
		if (element instanceof ExtensionDef && ((ExtensionDef) element).getExtension() != null) {
			searchInParts(((ExtensionDef) element).getExtension(), param);
		}

		if (element instanceof Part) {
			Part part = (Part) element;

			if (SearchParams.DataNodeDef.equals(param)) {
				this.addDataDefinitionToList(part.getSerializedDataDefinition());
			} else if (SearchParams.ForEach.equals(param)) {
				ForEach forEach = part.getForEach();
				if (forEach != null && !Utils.isEmpty(forEach.getScript())) {
					ExpressionInfoFactories.AbstractExpressionInfoFactory<Part> expressionInfoFactory = ExpressionInfoFactories.getExpressionInfoFactory(ExpressionType.ADDITIONAL_FOR_EACH, null,
							(Part) element);
					List<ExpressionInfo> parseResult = this.mParser.parse(forEach.getScript(), expressionInfoFactory);
					// Only the first info parsed from the script is kept as the for-each path.
					ExpressionInfo forEachParent = parseResult.get(0);

					if (Utils.isNotEmpty(forEach.getAlias())) {
						forEachParent.setAlias(forEach.getAlias());
					}

					// A part reached from several expressions is recorded once, compared by its
					// element.
					if (this.mAdditionalInfos.stream().filter(info -> info.getElement().equals(forEachParent.getElement())).count() == 0) {
						this.mAdditionalInfos.add(forEachParent);
					}
				}
			}

			if (element instanceof RootPart || element.getParent() instanceof PartRef) {
				return;
			}
		}

		searchInParts(element.getParent(), param);
	}

	/**
	 * Ignores null or empty lists and adds each data node definition at most once, compared by
	 * equals.
	 */
	private void addDataDefinitionToList(ItemList dataDefinition) {
		if (dataDefinition == null || dataDefinition.isEmpty()) {
			return;
		}

		for (Object dataDefinitionItem : dataDefinition) {
			if (dataDefinitionItem instanceof AbstractDataNodeDef && !this.mAvailableDefinitions.contains(dataDefinitionItem)) {
				this.mAvailableDefinitions.add((AbstractDataNodeDef) dataDefinitionItem);
			}
		}
	}

	/**
	 * For each expression, checks every collected definition whose name equals the first path
	 * element. Without a threshold the path is walked to its end and the deepest node that has a
	 * ref becomes the result; e.g. [order, customer, name] where only customer has a ref yields
	 * customer with path "order.customer". A path part with no matching child skips that
	 * definition.
	 */
	private void findCandidates() {
		for (ExpressionInfo expressionInfo : this.mExpressionInfos) {
			List<String> pathList = expressionInfo.getPathList();
			String dataNodeDefNameThreshold = expressionInfo.getDataNodeDefNameThreshold();

			nextDefinition: for (AbstractDataNodeDef abstractDataNodeDef : this.mAvailableDefinitions) {
				AbstractDataNodeDef actualDataDefinition = abstractDataNodeDef;
				AbstractDataNodeDef result = null;
				String path = "";
				String alias = "";
				if (actualDataDefinition.getName().equals(pathList.get(0))) {
					result = actualDataDefinition;
					// A one-element path leaves path empty; addCandidateToMap then uses the
					// definition's name.
					if (Utils.isEmpty(dataNodeDefNameThreshold)) {
						if (pathList.size() > 1) {
							for (int i = 1; i < pathList.size(); i++) {
								AbstractDataNodeDef resultChild = null;
								String pathPart = pathList.get(i);
								for (DataNodeDef child : actualDataDefinition.getChildren()) {
									if (child.getName().equals(pathPart)) {
										resultChild = child;
										break;
									}
								}

								if (resultChild == null) {
									continue nextDefinition;
								} else {
									if (resultChild.getRef() != null) {
										result = resultChild;
									}
									actualDataDefinition = resultChild;
								}
							}

							path = this.findDataNodeDefPath(result, abstractDataNodeDef, abstractDataNodeDef.getName());
						}
					} else {
						// Walk down to the for-each data node, stopping at the first unmatched path part
						boolean continueSearching = true;
						if (pathList.size() > 1) {
							// The flag ends the descent at the first part with no matching child,
							// since later iterations are skipped once it is false; if the
							// threshold is not in the path the loop does not run.
							thresholdPathSearch: for (int i = 1; i <= pathList.indexOf(dataNodeDefNameThreshold); i++) {
								if (continueSearching) {
									continueSearching = false;
								} else {
									continue thresholdPathSearch;
								}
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
						// A definition whose walk did not reach the for-each node is skipped.
						if (actualDataDefinition.getName().equals(dataNodeDefNameThreshold)) {
							// If the node has neither a ref nor the multiple flag, the matched
							// top-level definition stays the result with an empty path.
							if (actualDataDefinition.getRef() != null || (actualDataDefinition.getRef() == null && actualDataDefinition.isMultiple())) {
								if (actualDataDefinition.getRef() != null) {
									AbstractDataNodeDef forEachDataNodeDefinition = actualDataDefinition;
									AbstractDataNodeDef walkedDataDefinition = actualDataDefinition;
									if (pathList.size() >= pathList.indexOf(dataNodeDefNameThreshold) + 1) {
										// After the for-each node, only children with a ref move
										// the result, while the walk itself goes through every
										// matched child.
										remainingPathSearch: for (int i = pathList.indexOf(dataNodeDefNameThreshold) + 1; i < pathList.size(); i++) {
											if (continueSearching) {
												continueSearching = false;
											} else {
												continue remainingPathSearch;
											}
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

									path = this.findDataNodeDefPath(actualDataDefinition, forEachDataNodeDefinition, forEachDataNodeDefinition.getName());

									if (!Utils.isEmpty(expressionInfo.getAlias())) {
										String expressionInfoAlias = expressionInfo.getAlias();
										// The for-each node's name in the path is replaced by the
										// expression's alias without its "$", e.g. "items.product"
										// with alias "$it" becomes "it.product".
										path = path.replaceFirst(forEachDataNodeDefinition.getName(), expressionInfoAlias.startsWith("$") ? expressionInfoAlias.substring(1) : expressionInfoAlias);
									}
									// The alias is kept only when the result is the for-each node
									// itself.
									alias = actualDataDefinition == forEachDataNodeDefinition ? expressionInfo.getAlias() : "";
								} else {
									// A multiple node without a ref is used by its alias, or by
									// its own name when no alias is set.
									alias = expressionInfo.getAlias();
									path = Utils.isEmpty(alias) ? actualDataDefinition.getName() : alias;
								}
								result = actualDataDefinition;
							}
						} else {
							continue;
						}
					}

					// The first expression to reach a definition decides its path and alias.
					if (!this.mCandidates.containsKey(result)) {
						this.addCandidateToMap(result, abstractDataNodeDef, path, alias);
					}
				}
			}
		}
	}

	// Keeps only the shortest paths: longer candidates under the new path are dropped, and the new one is skipped if covered
	private void addCandidateToMap(AbstractDataNodeDef result, AbstractDataNodeDef resultRoot, String path, String alias) {
		boolean canInsert = true;
		List<AbstractDataNodeDef> toRemove = new ArrayList<>();

		if (path.isEmpty()) {
			path = result.getName();
		}

		for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : this.mCandidates.entrySet()) {
			AbstractDataNodeDef candidate = entry.getKey();
			String candidatePath = entry.getValue().getPath();

			if (candidatePath.isEmpty()) {
				candidatePath = candidate.getName();
			}

			// Prefix rules apply only when one of the two paths is dotted. Example: existing
			// "order.customer" and new "order" drop the existing entry; existing "order" and new
			// "order.customer.address" block the new one.
			if (candidatePath.contains(".") || path.contains(".")) {
				if (candidatePath.length() > path.length() && candidatePath.startsWith(path + ".")) {
					toRemove.add(candidate);
				} else if (candidatePath.length() < path.length() && path.startsWith(candidatePath + ".")) {
					canInsert = false;
				}
			}

			// The new definition is also blocked when an existing candidate contains it and that
			// candidate is the new root or lies within it.
			canInsert = canInsert ? !isCandidateChild(result, resultRoot, candidate) : false;
		}

		if (canInsert) {
			this.mCandidates.put(result, new CandidateParamAttributes(path, alias));
		}

		// Removals run after the loop so the map is not changed while being iterated, and they
		// happen even when the new entry was not inserted.
		if (Utils.isNotEmpty(toRemove)) {
			toRemove.stream().forEach(remove -> this.mCandidates.remove(remove));
		}
	}

	/**
	 * True when the candidate contains result and the candidate is resultRoot itself or is
	 * contained in resultRoot.
	 */
	private static boolean isCandidateChild(AbstractDataNodeDef result, AbstractDataNodeDef resultRoot, AbstractDataNodeDef candidate) {
		if (candidate.containsChild(result) && (resultRoot.equals(candidate) || resultRoot.containsChild(candidate))) {
			return true;
		}

		return false;
	}

	/**
	 * Depth-first search below the given definition for result, extending the dotted path by one
	 * child name per level; returns null if result is not in that subtree. Example: starting at
	 * "order", reaching its child customer gives "order.customer".
	 */
	private String findDataNodeDefPath(AbstractDataNodeDef result, AbstractDataNodeDef abstractDataNodeDef, String path) {
		if (result.equals(abstractDataNodeDef)) {
			return path;
		}

		for (AbstractDataNodeDef abstractDataNodeDefChild : abstractDataNodeDef.getChildren()) {
			String parentPath = path == "" ? abstractDataNodeDefChild.getName() : path + "." + abstractDataNodeDefChild.getName();
			String res = findDataNodeDefPath(result, abstractDataNodeDefChild, parentPath);
			if (res != null) {
				return res;
			}
		}

		return null;
	}

	/**
	 * Returns the map field itself, so changes by the caller affect this extractor until the next
	 * extract.
	 */
	public Map<AbstractDataNodeDef, CandidateParamAttributes> getDataNodeDefinitionsCandidates() {
		return this.mCandidates;
	}

	public List<ExpressionInfo> getExpressionInfos() {
		return this.mExpressionInfos;
	}

	/**
	 * Drops each candidate for which TonicDOMUtils.containDefinition reports true for the given
	 * elements; deletions are collected first so the key set is not changed during iteration.
	 */
	private void filterCandidates(List<Element> elements) {
		List<AbstractDataNodeDef> toDelete = new ArrayList<AbstractDataNodeDef>();
		for (AbstractDataNodeDef candidate : this.mCandidates.keySet()) {
			if (TonicDOMUtils.containDefinition(candidate, elements)) {
				toDelete.add(candidate);
			}
		}

		for (AbstractDataNodeDef candidateToRemove : toDelete) {
			this.mCandidates.remove(candidateToRemove);
		}
	}

	public List<String> getAdditionalParams() {
		return mAdditionalParametres;
	}

	/**
	 * True only when a for-each info matches by name or alias and its element is an abstract part
	 * whose for-each script is non-empty.
	 */
	public boolean isForEachDataDef(AbstractDataNodeDef definition, String alias) {
		ExpressionInfo expressionInfo = this.findAdditionalInfo(definition.getName(), alias);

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
