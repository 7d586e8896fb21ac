package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.GeneratedMarkerResolver;
import de.dorrevia.mtext.tonic.dom.MarkerLogicVisitor;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.MarkerLogicElement;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Helper class for processing marker information.
 *
 */
public class MarkerLogicManager
{
	private Map<MarkerScopeElement,HashMap<String, List<MarkerInfo>>> mVisitedMarkersElementMap = new HashMap<>();
	private List<MarkerInfo> mMarkers = new ArrayList<>();
	private MarkerLogicVisitor mMarkerLogicVisitor;
	private InstantiateMarkerMonitor mMonitor;
	private Root mRoot;
	private Map<AbstractPartInstance, Map<String, ScopeResult>> mMarkerLoopMarkers = new HashMap<>();
	private int mMarkerReinstantiateIteration;

	public MarkerLogicManager(Root root, Set<AbstractPart> pendingLoads) {
		mMarkerLogicVisitor = new MarkerLogicVisitor(this, pendingLoads);
		mMonitor = new InstantiateMarkerMonitor();
		mRoot = root;
	}

 	public void instantiateMarkerLogic() throws DOMVisitorException {

		mMarkerReinstantiateIteration = 1;
		prepareMarkers(mRoot);
		doInstantiate();
	}

	private void doInstantiate() throws DOMVisitorException {
		// Loop results are cached per part instance for one pass only. Instances and marker
		// indexes can change between passes, so the cache is emptied before each visit.
		mMarkerLoopMarkers.clear();
		mRoot.accept(mMarkerLogicVisitor, null);
		checkMarkers();
	}

	private void checkMarkers() throws DOMVisitorException {

		FullMarkerSearcher markerSearcher = new FullMarkerSearcher();
		FullMarkerSearcher.MarkerSearcherResult result = markerSearcher.getMarkers(mRoot);
		// Only the number of markers is compared, so a pass that changes markers but keeps their
		// count ends the loop.
		if(result.getResultMarkers().size()!=mMarkers.size()){
			mMarkers = result.getResultMarkers();
			mVisitedMarkersElementMap = result.getResultMarkersElementMap();

			// Loop-scoped references recorded during this search are cleared so the next pass
			// resolves them again against the new marker list.
			result.clearPreresolvedMarkers();

			// Each pass whose marker count differs from the last triggers another pass. The
			// counter starts at 1 and is checked before it is incremented, so at most 101 visitor
			// passes run before the loop is reported. Passes recurse through doInstantiate, so the
			// call stack grows by one level per pass.
			if (mMarkerReinstantiateIteration > 100) {
				throw new DOMVisitorException(DOMMessagesService.Instance.get().markerLoopDetected());
			} else {
				mMarkerReinstantiateIteration++;
				doInstantiate();
			}
		}
	}

	private void prepareMarkers(Root root) {

		// The initial search skips the contents of parts with a forEach or visibleIf marker and
		// clears the preresolved markers in them. The first pass therefore sees only markers
		// outside such parts; later passes use the full search.
		MarkerSearcher markerSearcher = new MarkerSearcher();
		FullMarkerSearcher.MarkerSearcherResult result = markerSearcher.getMarkers(root);
		mMarkers = result.getResultMarkers();
		mVisitedMarkersElementMap = result.getResultMarkersElementMap();
	}

	public void instantiateMarkerStarted(AbstractPart part, MarkerInfo marker) {
		this.mMonitor.additionalInstantiateStarted(part, marker);
	}

	public void instantiateMarkerEnded() {
		this.mMonitor.additionalInstantiateMarkerEnded();

	}

	public boolean isInstantiateMarkerInProgressForPart(AbstractPart abstractPart) {
		return mMonitor.isInstantiateMarkerInProgressForPart(abstractPart);
	}

	public MarkerInfo getInstantiatedMarker() {
		return mMonitor.getInstantiatedMarker();
	}

	/**
	 * Same check as isInstantiateMarkerInProgressForPart.
	 */
	public boolean shouldContinue(AbstractPart abstractPart) {
		return isInstantiateMarkerInProgressForPart(abstractPart);
	}

	/**
	 * Processes the ElementScope marker information. Looks up the markers with the given name
	 * which were collected for the given scope element.
	 *
	 * @param elementVisited
	 *              				the element visited
	 * @param currentInstance
	 * 						the current partInstance
	 * @param markerName
	 * 						the markername
	 * @return
	 * 		the list of marker info, from the element scope
	 */
	public ScopeResult getMarkersFromElementScope(Element elementVisited, AbstractPartInstance currentInstance, String markerName) {

		MarkerScopeElement scopeElement = new MarkerScopeElement(elementVisited,currentInstance);
		HashMap<String, List<MarkerInfo>> markerNameMap = mVisitedMarkersElementMap.get(scopeElement);
		// Depends on the scope element having been recorded by the last search. The list is null
		// when no marker of that name occurs in the scope, and the scope element serves as the end
		// element.
		List<MarkerInfo> markers = markerNameMap.get(markerName);

		return new ScopeResult(markers, scopeElement);
	}

	/**
	 * Processes the ElementScope marker information, based on the parent Element
	 * determined by the scope of the markerLogicElement.
	 * @param visitedElement
	 * 				the element currently visited
	 * @param currentInstancePath
	 * 				the current partInstancePath , for the marker being logically resolved
	 * @param markerLogicElement
	 * 			 the markerLogicElement which should be evaluated
	 * @return the {@link ScopeResult} for which is based on one of the above scopes {@link ForEachMarkerScope}
	 * which is defined in the markerLogicElement
	 */
	public ScopeResult getMarkersFromElementScope(AbstractPart visitedElement, PartInstancePath currentInstancePath, MarkerLogicElement markerLogicElement){

		ForEachMarkerScope scope = markerLogicElement.getScope();
		String nameRef = markerLogicElement.getNameRef();
		// Null is returned when the scope is missing, no enclosing element of that kind exists, or
		// the current path has no instance for it.
		if(scope != null){
			Element parentElement= this.getMarkerScopeElement(visitedElement, scope);
			if(parentElement != null) {
				AbstractPartInstance parentElementInstance = this.getMarkerScopeInstance( parentElement, currentInstancePath);
				if (parentElementInstance != null) {
					return getMarkersFromElementScope(parentElement, parentElementInstance, nameRef);
				}
			}
		}

		return null;
	}

	/**
	 *
	 * Gets the matching partInstance, for the parentElement
	 * @param parentElement {@link Element}
	 * @param instancePath {@link PartInstancePath}
	 * @return the child {@link AbstractPartInstance} if exists
	 */
	private static AbstractPartInstance getMarkerScopeInstance(Element parentElement, PartInstancePath instancePath) {

		// The lookup starts at the scope element's parent, giving the instance of the part that
		// encloses the scope element.
		AbstractPart parentAbstractPart= ElementFinder.getParentAbstractPart(parentElement.getParent());

		if(parentAbstractPart != null){
			return instancePath.findPartInstanceForPart(parentAbstractPart);
		}

		return null;
	}

	/**
	 * From an element and a scope
	 * retrieves the parent element, based on the scope.
	 * @param element the element visited
	 * @param scope the scope of marker
	 * @return the scope marker search result
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Element getMarkerScopeElement(AbstractPart element, ForEachMarkerScope scope) {

		Class scopeClass  = null;

		// LOOP and any scope not listed yield null, so this lookup never serves loop scopes.
		switch (scope) {

		case DOCUMENT :
			scopeClass = Document.class;
			break;
		case SECTION:
			scopeClass = Section.class;
			break;
		case TABLE:
			scopeClass = Table.class;
			break;
			case LOGICALDOCUMENT:
				// The walk includes the element itself and stops at the first logical document
				// part, reference to one, or Document. If none is found, the result is null.
				Element e = element;
				while (e != null) {

					if (e instanceof DocumentPart && ((DocumentPart) e).isLogicalDocument()) {
						return e;
					}

					if (e instanceof DocumentPartRef) {
						DocumentPart part = ((DocumentPartRef) e).getPart();
						if (part.isLogicalDocument()) {
							return e;
						}
					}

					if (e instanceof Document) {
						return e;
					}

					e = e.getParent();
				}
				break;

		default:
			break;
		}

		if(scopeClass != null){
			return ElementFinder.getParentElement(element, scopeClass);
		}

		return null;
	}




	/**
	 * Specifies the occurence of the markerInfo,
	 * from the given matching scope markers
	 * which are resolved with the given {@link MarkerOccurrence markerOccurence}
	 * occurence.
	 *
	 * @param scopeMarkers the scope markers
	 * @param part the current {@link AbstractPart} to evaluate
	 * @param currentInstancePath the current {@link PartInstancePath}
	 * @param markerOccurrence the insrsuctions  {@link MarkerOccurrence}
	 * @return the list of logical occurred markers
	 *
	 */
	public List<MarkerInfo> resolveVisibleIfMarkerOccurence(List<MarkerInfo> scopeMarkers, AbstractPart part, PartInstancePath currentInstancePath, MarkerOccurrence markerOccurrence) {
		// Null or empty input gives null, while input that matches nothing gives an empty list, so
		// callers must handle both.
		if(	Utils.isEmpty(scopeMarkers)){
			return null;
		}

		List<MarkerInfo> result= new ArrayList<>();
		switch (markerOccurrence) {
				case FIRST:
					if(scopeMarkers.size()>0) {
						result.add(scopeMarkers.get(0));
					}
					break;
				case LAST:
					if(scopeMarkers.size()>0)
						result.add(scopeMarkers.get(scopeMarkers.size()-1));
					break;
				case PREVIOUS:
					MarkerInfo firstMarkerInfoBeforePart= findFirstMarkerNextPart(scopeMarkers, part, currentInstancePath, false);
					if(firstMarkerInfoBeforePart != null) {
						result.add(firstMarkerInfoBeforePart);
					}
					break;
				case NEXT:
					MarkerInfo firstMarkerInfoAfterPart= findFirstMarkerNextPart(scopeMarkers, part, currentInstancePath, true);
					if(firstMarkerInfoAfterPart != null){
						result.add(firstMarkerInfoAfterPart);
					}
					break;
				case ALL_BEFORE:
					MarkerInfo firstMarkerNextPart = findFirstMarkerNextPart(scopeMarkers, part, currentInstancePath, false);
					if(firstMarkerNextPart != null){
						// indexOf finds the first equal entry; the result holds the markers listed
						// before it, excluding it.
						result.addAll(scopeMarkers.subList(0 ,scopeMarkers.indexOf(firstMarkerNextPart)));
					}

					break;
				case ALL:
					result.addAll(scopeMarkers);
					break;

				default:
					break;
		}
		return result;
	}


	private MarkerInfo findFirstMarkerNextPart(List<MarkerInfo> scopeMarkers, AbstractPart part, PartInstancePath currentPartInstancePath, boolean next) {

		TreePosition.ElementPositionComparator positionComparator = new TreePosition.ElementPositionComparator();
		MarkerInfo candidate = null;

		for(int i=0 ; i < scopeMarkers.size();i++){


			MarkerInfo markerInfo = scopeMarkers.get(i);

			// By the Comparator contract, a positive result orders the part after the marker's
			// span and a negative one before it. Markers at an equal position decide nothing.
			int domC = positionComparator.compare(part, scopeMarkers.get(i).getMarker().getSpan());

			// Only markers whose instance path starts with the current path are tested; the
			// neighbour returned through i+1 or i-1 is taken from the list without this test.
			if(markerInfo.getMarkerPartInstancePath().startsWith(currentPartInstancePath)){
				if(domC>0){
					if(next == false){
						candidate = markerInfo;
					}else{
						candidate = i+1 < scopeMarkers.size() ? scopeMarkers.get(i +1) : null;
					}

				}else  if(domC<0){

					if(next == true){
						return markerInfo;
					}else{
						if(i-1 >= 0){
							return scopeMarkers.get(i-1);
						}
					}
				}
			}
		}



		// Without a deciding marker after the part, the candidate from the last marker before it
		// is returned; null when none decides or the neighbouring index lies outside the list.
		return candidate;
	}


	/**
	 * In order to find the parentElement{@link AbstractPart} which has a corresponding
	 * forEachMarker, it searches the parent elements for an element which contains a forEachMarker.
	 * When an element is found, it searches for the corresponding {@link AbstractPartInstance}
	 * and continues to search for markers for which are in the scope for that instance.
	 *
	 * @param abstractPart {@link AbstractPart}
	 * @param currentInstancePath {@link PartInstancePath}
	 * @param markerName the markerName which is beeing evaluated
	 * @return the belonging scope result for which are in the Scope
	 */
	public ScopeResult getMarkersFromParentForEachMarkerScope(AbstractPart abstractPart, PartInstancePath currentInstancePath, String markerName) {

		// The search starts at the parent so that the part's own forEach marker is not taken as
		// its enclosing loop.
		AbstractPart parentForEachMarkerAbstractPart = ElementFinder.getParentAbstractPartWithForEachMarker(abstractPart.getParent());

		if(parentForEachMarkerAbstractPart != null){
			AbstractPartInstance parentForEachAbstractPartInstance = findInstanceFor(parentForEachMarkerAbstractPart, currentInstancePath);
			return getMarkersFromMarkerLoop(parentForEachMarkerAbstractPart, parentForEachAbstractPartInstance, markerName, currentInstancePath);
		}

		return null;
	}

	/**
	 * In order to find the parentElement{@link AbstractPart}'s {@link AbstractPartInstance}.
	 * @param parentAbstractPart the parent {@link AbstractPart}
	 * @param currentInstancePath the {@link PartInstancePath}
	 * @return the {@link AbstractPartInstance}
	 */
	public AbstractPartInstance findInstanceFor(AbstractPart parentAbstractPart, PartInstancePath currentInstancePath) {
		AbstractPartInstance parentPartInstance = currentInstancePath.findPartInstanceForPart(parentAbstractPart);
		return parentPartInstance;
	}


	/**
	 * In order to search for markers within a markerLoop it is important to have a valid reference for the markers. As the
	 * the normal markerInfo search refers to the canonicalModel, duplications can not be traversed on this context.
	 * The search first, finds for the parent marker loop ancestor, which occurs before the instance.
	 * @param abstractPart {@link AbstractPart}
	 * @param currentInstance the current {@link AbstractPartInstance}
	 * @param markerNameReference the markerName which should be searched
	 * @return thelist of markers scoperResult
	 */
	public ScopeResult getMarkersFromMarkerLoop(AbstractPart abstractPart, AbstractPartInstance currentInstance,
												String markerNameReference, PartInstancePath currentInstancePath) {

		if(abstractPart != null && currentInstance != null){
			Map<String, ScopeResult> nameMarkersMap = this.mMarkerLoopMarkers.get(currentInstance);

			if (nameMarkersMap != null) {
				ScopeResult scopeResult = nameMarkersMap.get(markerNameReference);
				if (scopeResult != null) {
					return scopeResult;
				}
			}


			// The loop part's own forEach marker is resolved first. For LOOP scope this recurses
			// to the enclosing loop, so the abstract part must carry a forEach marker.
			ScopeResult scopeResult = this.getMarkersForMarkerLogicElement(abstractPart, currentInstancePath, abstractPart.getForEachMarker());

			if(scopeResult != null){

				return this.searchInMarkerLoop(scopeResult, currentInstance, markerNameReference);
			}

		}


		return null;
	}


	/**
	 * Resolves the searchMarkerName within the current scopeMarker
	 *
	 * @param loopScopeResult the scope result which points to the markers which are located
	 *                         within the loopContext
	 * @param currentMarkerLoopInstance the current visited markerLoopInstance
	 * @param searchMarkerName the markerName which should be scoped
	 * @return the scopeResult
	 */
	private ScopeResult searchInMarkerLoop(ScopeResult loopScopeResult, AbstractPartInstance currentMarkerLoopInstance, String searchMarkerName) {

		Map<String,ScopeResult> nameMarkersMap = this.mMarkerLoopMarkers.get(currentMarkerLoopInstance);
		List<MarkerInfo> loopScopeMarkers = loopScopeResult.getScopeMarkers();
		MarkerInfo currentMarkerInfo = null ;
		Object endElement = null;

		int i = 0;
		while(i < loopScopeMarkers.size()){

			MarkerInfo markerInfo = loopScopeMarkers.get(i);
			if(markerInfo.is(currentMarkerLoopInstance.getMarker(), currentMarkerLoopInstance.getMarkerInstance())){
				currentMarkerInfo = markerInfo;

				// The next marker in the loop scope bounds this iteration. The last iteration is
				// bounded by the loop scope's end element, which is a MarkerScopeElement or, when
				// the loop scope itself came from an enclosing loop, a MarkerInfo.
				if(i+1 < loopScopeMarkers.size()){
					endElement = loopScopeMarkers.get(i+1);
				}else{
					endElement = loopScopeResult.getEndElement();
				}
				break;
			}

			i ++;
		}

		// When the instance's marker is not among the loop markers, null is returned and nothing
		// is cached, so the next lookup searches again.
		if(currentMarkerInfo != null){
			List<MarkerInfo> resultMarkers = new ArrayList<>();

			if(endElement instanceof MarkerInfo){
				boolean collecting = false;
				// mMarkers is in visit order, so this collects the named markers from the current
				// loop marker (inclusive) up to the next loop marker (exclusive). If the end
				// marker is not in the list, collection runs to the end of the list.
				for(int j=0 ;j < mMarkers.size(); j++){
					MarkerInfo markerInfo =mMarkers.get(j);
					if(markerInfo.is(currentMarkerInfo.getMarker(), currentMarkerInfo.getInstance())){
						collecting = true;
					}else	if(markerInfo.is(((MarkerInfo) endElement).getMarker(), ((MarkerInfo) endElement).getInstance())){
						break;
					}

					if(collecting){
						if(markerInfo.getMarker().getName().equals(searchMarkerName)){
							resultMarkers.add(markerInfo);
						}
					}
				}
			}else if(endElement instanceof MarkerScopeElement){

				// For the last loop marker the end is a scope element, and its named markers are
				// filtered by index, which follows visit order. For example, current index 7 and
				// named markers 3, 7 and 9 give 7 and 9. This relies on the end element having
				// been recorded by the last search.
				HashMap<String, List<MarkerInfo>> elementScopeMarkers = this.mVisitedMarkersElementMap.get(endElement);


				List<MarkerInfo> namedMarkers = elementScopeMarkers.get(searchMarkerName);


				if(namedMarkers != null){
					for(MarkerInfo markerInfo : namedMarkers){
						if(markerInfo.getMarkerIndex() >= currentMarkerInfo.getMarkerIndex()){
							resultMarkers.add(markerInfo);
						}
					}
				}

			}

			ScopeResult result = new ScopeResult(resultMarkers, endElement);

			// Results are cached per instance and marker name; doInstantiate empties this cache
			// before each pass.
			if(nameMarkersMap == null){
				nameMarkersMap = new HashMap<>();
				mMarkerLoopMarkers.put(currentMarkerLoopInstance,nameMarkersMap);
			}

			nameMarkersMap.put(searchMarkerName,result);

			return result;
		}


		return null;
	}

	/**
	 * According to the forEachScope of the part
	 * it resolves the markers which are possible found within this context .
	 * For example of all forEachMarkers
	 * The markers are resolved from the markerRef since the markers are retrieved from the markerRef beeing logically resolved.
	 *
	 * @param abstractPart abstract part
	 * @param currentInstancePath the current {@link PartInstancePath}
	 * @param forEachMarker the specified foreachMarker
	 * @return the {@link ScopeResult}
	 */
	public ScopeResult getMarkersForMarkerLogicElement(AbstractPart abstractPart, PartInstancePath currentInstancePath, MarkerLogicElement forEachMarker) {

		// getScope() must not be null here, whereas the element-scope lookup returns null for a
		// missing scope.
		if(forEachMarker.getScope().equals(ForEachMarkerScope.LOOP)){
			return this.getMarkersFromParentForEachMarkerScope(abstractPart, currentInstancePath, forEachMarker.getNameRef());
		}else{
			return getMarkersFromElementScope(abstractPart, currentInstancePath, forEachMarker);
		}
	}



	/**
	 * Object which represents the scope result for which resides in context of
	 * element or forEachMarker.
	 *
	 *
	 */
	public static class ScopeResult {

		List<MarkerInfo> mScopeMarkers = null;
		private Object mEndElement = null;
		/**
		 * The marker list may be null. The end element is a MarkerScopeElement or a MarkerInfo and
		 * bounds the markers that belong to this result.
		 */
		public ScopeResult(List<MarkerInfo> scoperMarkers,Object endElement) {
			super();
			this.mScopeMarkers = scoperMarkers;
			this.mEndElement = endElement;
		}

		public List<MarkerInfo> getScopeMarkers() {
			return mScopeMarkers;
		}

		public Object getEndElement() {
			return mEndElement;
		}
		@Override
		public String toString() {
			if(mScopeMarkers == null){
				return "";
			}
			return mScopeMarkers.toString();
		}



	}

	/**
	 * The markerSearcher will clear the prerezolved markers.
	 *
	 */
	public class MarkerSearcher extends MarkerLogicManager.FullMarkerSearcher{
		public MarkerSearcher() {
			super();

		}

		private PreresolvedMarkersCleaner mCleaner = new PreresolvedMarkersCleaner();

		@Override
		protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {


			// Parts with a forEach or visibleIf marker are not descended into. Their marker
			// references are cleared instead, and their markers stay out of this result.
			if(element.getForEachMarker() != null || element.getVisibleIfMarker() != null ){
				element.accept(mCleaner, userData);
				return DOMVisitorResult.SKIP_CHILDREN;
			}else{
				return super.partStart(visitor, element, userData);
			}
		}


		@Override
		public void handlePreresolvedMarkers( SpanItem spanItem) {
			if(spanItem instanceof AbstractMarkerRef){
				((AbstractMarkerRef)spanItem).clearPreresolvedMarkers();
			}
		}

		/**
		 * Visitor which cleans prerezolved markers from marker references.
		 * The cleanup operation is important for further scenarios, like
		 * scope item search or visibleIf or foreach scenarios, from markers
		 *
		 */
		private class PreresolvedMarkersCleaner extends DOMVisitorAdapter{

			public PreresolvedMarkersCleaner() {
				super(false, new PartInstancePath());

			}

			@SuppressWarnings("unchecked")
			@Override
			public DOMVisitorResult visitSpanItemStart(SpanItem spanItem, Map arg) throws DOMVisitorException {
				MarkerSearcher.this.handlePreresolvedMarkers(spanItem);
				return super.visitSpanItemStart(spanItem, arg);
			}
		}
	}


	/**
	 * Tracks a single instantiation. Starting another overwrites the previous one and ending
	 * clears it, so calls do not nest.
	 */
	private static class InstantiateMarkerMonitor {
		private boolean mInstantiateMarkerInProgress = false;
		private AbstractPart mInstantiatedPart;
		private MarkerInfo mInstantiatedMarker;


		public InstantiateMarkerMonitor() {
			super();
		}

		public boolean isInstantiateMarkerInProgressForPart(AbstractPart part){
			if(mInstantiateMarkerInProgress && mInstantiatedPart != null &&
					mInstantiatedPart.equals(part)) {
				return true;
			}
			return false;
		}

		public void additionalInstantiateMarkerEnded() {
			this.mInstantiateMarkerInProgress = false;
			this.mInstantiatedPart = null;
			this.mInstantiatedMarker = null;

		}

		public void additionalInstantiateStarted(AbstractPart abstractPart, MarkerInfo marker) {
			this.mInstantiateMarkerInProgress = true;
			this.mInstantiatedPart = abstractPart;
			this.mInstantiatedMarker = marker;
		}

		public MarkerInfo getInstantiatedMarker() {
			return this.mInstantiatedMarker;
		}



	}

	/**
	 * Helper class for retrieving all markers (incl. GeneratedMarkers) from a given
	 * Root element and mapping them to their corresponding article instance path.
	 * Also stores the resulted markers for possible scoped elements for {@link ForEachMarker}
	 * and scenarios
	 */

	public class FullMarkerSearcher extends DOMVisitorAdapter
	{
		/**
		 * a stack of object lists for which are associated with the various elements within the DOM structure.
		 */
		private Stack<List<MarkerInfo>> mMarkerListsStack = new Stack<List<MarkerInfo>>();
		/**
		 * Index counter for an complete markerInfo.
		 */
		private int mIndex = 0;
		/**
		 * The  markerSearcherResult
		 */
		private MarkerSearcherResult mMarkerSearcherResult;

		/**
		 * On generated markers we have to track the  continuationMarkers,
		 * which are not direct marker references in the span.
		 * Those continuation markers are used to navigate to states within the DOM.
		 */
		private Stack<Map<String, MarkerInfo>> mGeneratedContinuationMarkersStack = new Stack<>();


		private GeneratedMarkerResolver mGeneratedMarkerResolver = new GeneratedMarkerResolver();

		/**
		 * Retrieves the markers within the root
		 * @param root the start root
		 * @return the markerSearcherResult which contains the exact markers and reference map between a {@link MarkerScopeElement}
		 *
		 */
		public MarkerSearcherResult getMarkers(Root root) {

			// State is reset so one searcher can be reused. The result list sits at the bottom of
			// the stack and receives every marker once the enclosing scopes are popped.
			mMarkerSearcherResult = new MarkerSearcherResult();
			mGeneratedContinuationMarkersStack.clear();
			mMarkerListsStack.clear();
			mIndex = 0;
			mMarkerListsStack.push(mMarkerSearcherResult.getResultMarkers());
			try {
				root.accept(this, null);
			} catch (DOMVisitorException e) {
				// A failing visit is only logged, and the markers collected so far are returned.
				StaticLoggerFactory.getLogger(getClass()).warn("Failed getting markers from given element", e);
			}
			return mMarkerSearcherResult;
		}

		/**
		 * Stores markers tha belongs to the element
		 * @param element Element
		 * @param documentMarkersList List of markerInfos
		 * @param elementInstance the instance of the element
		 */
		private void storeMarkers(Element element, List<MarkerInfo> documentMarkersList,AbstractPartInstance elementInstance) {

			Map<MarkerScopeElement,HashMap<String, List<MarkerInfo>>> resultMarkersElementMap= mMarkerSearcherResult.getResultMarkersElementMap();

			MarkerScopeElement scopeElement = new MarkerScopeElement(element,elementInstance);
			HashMap<String, List<MarkerInfo>> elementMarkers = resultMarkersElementMap.get(scopeElement);

			// Entries for the same element and instance are merged, and a marker already listed
			// under its name is not added twice.
			if(elementMarkers == null){
				elementMarkers=new HashMap<>();
			}

			for(MarkerInfo markerInfo : documentMarkersList){

				List<MarkerInfo> markers = elementMarkers.get(markerInfo.getMarker().getName());

				if(markers==null){
					markers = new ArrayList<>();
				}

				if(!markers.contains(markerInfo)){
					markers.add(markerInfo);
				}

				elementMarkers.put(markerInfo.getMarker().getName(), markers);
			}

			resultMarkersElementMap.put(scopeElement, elementMarkers);


		}

		@Override
		public DOMVisitorResult visitDocumentStart(Document element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {
			mMarkerListsStack.push(new ArrayList<MarkerInfo>());
			return super.visitDocumentStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitDocumentEnd(Document element, DOMVisitorResult currentResult)
				throws DOMVisitorException {
			DOMVisitorResult result = super.visitDocumentEnd(element, currentResult);
			// The scope's list is stored under its element and current instance, then appended to
			// the enclosing list. A marker thus appears in every enclosing scope and, at the
			// bottom, in visit order.
			List<MarkerInfo> documentMarkersList = mMarkerListsStack.pop();

			this.storeMarkers(element,documentMarkersList,getCurrentInstance());

			List<MarkerInfo> peekList = mMarkerListsStack.peek();
			peekList.addAll(documentMarkersList);
			return result;
		}

		@Override
		public DOMVisitorResult visitSectionStart(Section element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {
			mMarkerListsStack.push(new ArrayList<MarkerInfo>());
			return super.visitSectionStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult)
				throws DOMVisitorException {

			// Needed for ForEachMarkerScope searches
			DOMVisitorResult result = super.visitSectionEnd(element, currentResult);
			List<MarkerInfo> sectionMarkersList = mMarkerListsStack.pop();

			this.storeMarkers(element, sectionMarkersList, getCurrentInstance());

			List<MarkerInfo> peekList = mMarkerListsStack.peek();
			peekList.addAll(sectionMarkersList);
			return result;
		}

		@Override
		public DOMVisitorResult visitDocumentPartStart(DocumentPart element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {
			// Only logical document parts open a scope; this test must match the one in
			// visitDocumentPartEnd so pushes and pops stay paired.
			if (element.isLogicalDocument()) {
				mMarkerListsStack.push(new ArrayList<MarkerInfo>());
			}
			return super.visitDocumentPartStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitDocumentPartEnd(DocumentPart element, DOMVisitorResult currentResult)
				throws DOMVisitorException {
			DOMVisitorResult result = super.visitDocumentPartEnd(element, currentResult);
			if (element.isLogicalDocument()) {
				List<MarkerInfo> docPartMarkerList = mMarkerListsStack.pop();

				this.storeMarkers(element, docPartMarkerList, getCurrentInstance());

				List<MarkerInfo> peekList = mMarkerListsStack.peek();
				peekList.addAll(docPartMarkerList);
			}
			return result;
		}

		@Override
		public DOMVisitorResult visitTableStart(Table element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {
			mMarkerListsStack.push(new ArrayList<MarkerInfo>());
			return super.visitTableStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult)
				throws DOMVisitorException {

			// Needed for ForEachMarkerScope searches
			DOMVisitorResult tableMarkerList = super.visitTableEnd(element, currentResult);
			List<MarkerInfo> tableMarkersList = mMarkerListsStack.pop();

			this.storeMarkers(element, tableMarkersList, getCurrentInstance());

			List<MarkerInfo> peekList = mMarkerListsStack.peek();
			peekList.addAll(tableMarkersList);
			return tableMarkerList;
		}

		@Override
		public DOMVisitorResult visitSpanStart(Span element, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {

			DOMVisitorResult result = super.visitSpanStart(element, userData);

			mGeneratedMarkerResolver.spanStart(element, getCurrentInstance());

			Marker marker = element.getGeneratedMarker();
			if(marker != null) {
				List<MarkerInfo> markerList = mMarkerListsStack.peek();

				// Spans with generated markers must lie inside a Par, since the continuation map
				// stack is pushed only per paragraph.
				Map<String, MarkerInfo> generatedContinuationMarkersMap = mGeneratedContinuationMarkersStack.peek();

				// A continuation in the current instance extends the MarkerInfo last recorded
				// under that name in this paragraph and takes no index. Otherwise a new MarkerInfo
				// takes the next index and becomes the target for later continuations.
				if(marker.isContinuation(getCurrentInstance())
								&&
						 !markerList.isEmpty()) {
					// Continuation of markerList
					MarkerInfo generatedContinuationMarkerInfo = generatedContinuationMarkersMap.get(marker.getName());
					generatedContinuationMarkerInfo.add(marker);
				}else{
					MarkerInfo markerInfo = new MarkerInfo(marker, getCurrentInstancePath(), mIndex);
					markerList.add(markerInfo);
					generatedContinuationMarkersMap.put(marker.getName(), markerInfo);
					mIndex++;

				}
			}

			return result;
		}

		@Override
		public DOMVisitorResult visitParStart(Par element, @SuppressWarnings("rawtypes") Map userData) throws DOMVisitorException {

			DOMVisitorResult result = super.visitParStart(element, userData);
			// Continuation targets live for one paragraph only; visitParEnd drops them and clears
			// the resolver.
			mGeneratedContinuationMarkersStack.push(new HashMap<>());
			return result;		 }

		@Override
		public DOMVisitorResult visitParEnd(Par element, DOMVisitorResult currentResult) throws DOMVisitorException {
			DOMVisitorResult result = super.visitParEnd(element, currentResult);
			mGeneratedContinuationMarkersStack.pop();
			mGeneratedMarkerResolver.clear();
			return result;
		}

		@Override
		public DOMVisitorResult visitSpanItemStart(SpanItem item, @SuppressWarnings("rawtypes") Map userData)
				throws DOMVisitorException {
			// Marker
			if(item instanceof Marker){
				List<MarkerInfo> markerList = mMarkerListsStack.peek();
				// Plain and generated markers share one index counter, so indexes follow visit
				// order across both kinds.
				markerList.add(new MarkerInfo((Marker)item, getCurrentInstancePath(), mIndex));

				mIndex++;
			}

			handlePreresolvedMarkers(item);

			return super.visitSpanItemStart(item, userData);
		}

		/**
		 * In order to clear duplications and prezolved containers,
		 * the preresolved markers are stored.
		 * @param spanItem {@link SpanItem}
		 */

		public void  handlePreresolvedMarkers(SpanItem spanItem) {

			if(spanItem instanceof AbstractMarkerRef){
				AbstractMarkerRef ref = (AbstractMarkerRef)spanItem;
				// Only loop-scoped references are recorded, and checkMarkers clears them before
				// the next pass. getScope() must not be null.
				if(ref.getScope().equals(MarkerScope.LOOP)){
					mMarkerSearcherResult.storeLoopRef(ref);
				}
			}

		}

		/**
		 *
		 * The result objects which holds the data, for the exact marker result resides 
		 * within the dom layout and the mapping for the preresolved ScopeElements
		 *
		 */
		public class MarkerSearcherResult {
			private Map<MarkerScopeElement,HashMap<String, List<MarkerInfo>>> mResultMarkersElementMap = new HashMap<>();
			private List<MarkerInfo> mResultMarkers = new ArrayList<>();
			private List<AbstractMarkerRef> mMarkerLoopRef = new ArrayList<AbstractMarkerRef>();

			public void storeLoopRef(AbstractMarkerRef ref) {
				mMarkerLoopRef.add(ref);

			}

			public void clearPreresolvedMarkers() {
				for(AbstractMarkerRef ref : mMarkerLoopRef){
					ref.clearPreresolvedMarkers();
				}
			}

			public List<MarkerInfo> getResultMarkers() {
				return mResultMarkers;
			}

			public Map<MarkerScopeElement,HashMap<String, List<MarkerInfo>>> getResultMarkersElementMap() {
				return mResultMarkersElementMap;
			}
		}


	}
}
