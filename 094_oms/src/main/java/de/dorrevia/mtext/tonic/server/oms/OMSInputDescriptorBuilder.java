/*
 * Converts a DocumentView into an OMSInputDescriptor by walking it with a visitor. Document-level
 * output settings become descriptor parameters and user data. Each page becomes a Page, and pages
 * are grouped into Documents that begin at every first-section page. Targets found on pages are
 * merged into shared Target builders, each of which receives a DocumentReference to the open
 * document. Because the current document and page builders and the staple state carry over between
 * page visits, a page is only added to its document when the next page or the document end is
 * visited. Targets are added to the descriptor last.
 */
package de.dorrevia.mtext.tonic.server.oms;

import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.DuplexMode;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.oms.PageOrientation;
import de.dorrevia.mtext.tonic.oms.PageSide;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.ReplaceScope;
import de.dorrevia.mtext.tonic.oms.ReplaceType;
import de.dorrevia.mtext.tonic.oms.Target;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.proptypes.OutputSettings;
import de.dorrevia.mtext.tonic.view.proptypes.Param;
import de.dorrevia.mtext.tonic.view.proptypes.Replace;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;
import de.dorrevia.mtext.tonic.view.proptypes.UserData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OMSInputDescriptorBuilder
{
	/**
	 * Staple markers for pages: ON on the first page of a stapled run, OFF on its last page, and
	 * ON_AND_OFF when the run has only one page.
	 */
	public static final int STAP_NOT_SET = 0;
	public static final int STAP_ON = 1;
	public static final int STAP_OFF = 2;
	public static final int STAP_ON_AND_OFF = 3;

	/**
	 * Each call uses a fresh visitor, so no document, page or staple state carries over between
	 * calls; only the static copies index in TargetBuilderKey keeps counting.
	 */
	public OMSInputDescriptor build(DocumentView documentView)
	{
		ViewVisitorImpl visitor = new ViewVisitorImpl();
		documentView.accept(visitor, null);
		return visitor.getBuilder().build();
	}

	/**
	 * Builds ids by appending a separate counter for each base: "doc" gives "doc_0" and then
	 * "doc_1", while another base starts again at 0.
	 */
	private static class IdGenerator
	{
		private Map<String, Integer> mIdCounter;

		public synchronized String generateId(String defId)
		{
			// The map is created on the first call.
			if (mIdCounter == null)
			{
				mIdCounter = new HashMap<String, Integer>();
			}

			Integer count = mIdCounter.get(defId);
			if (count == null)
			{
				count = Integer.valueOf(0);
			}

			String resultSuffix = "_" + Integer.toString(count);
			count++;
			mIdCounter.put(defId, count);

			return defId + resultSuffix;
		}
	}

	/**
	 * Holds the descriptor being built. The document and page builders stay open across visits
	 * until checkDocumentEnd closes them.
	 */
	private static class ViewVisitorImpl extends ViewVisitorAdapter
	{
		private final OMSInputDescriptor.Builder mDescriptorBuilder = new OMSInputDescriptor.Builder();
		private Document.Builder mDocumentBuilder;
		private Page.Builder mPageBuilder;
		/**
		 * Insertion order is kept, so targets appear in the descriptor in the order they were
		 * first seen.
		 */
		private final Map<TargetBuilderKey, Target.Builder> mTargetBuilders =
				new LinkedHashMap<TargetBuilderKey, Target.Builder>();

		private final IdGenerator mDocumentIdGenerator = new IdGenerator();

		/**
		 * mStapleOn is true while a stapled run is open, and mStapledPageCount counts the pages
		 * since that run's first page.
		 */
		boolean mStapleOn;
		int mStapledPageCount;

		/**
		 * Equal keys share one Target builder, so document references for the same medium,
		 * instance id and replacements collect on one target.
		 */
		private static class TargetBuilderKey
		{
			// running index that gives every target with copies its own key
			static int mCopiesIndex;
			private final String mId;
			private final String mInstanceId;
			/**
			 * Holds the running copies index rather than the copy count. A target with positive
			 * copies therefore never matches another key and always gets its own Target.
			 */
			private final Integer mCopies;
			private final List<Replace> mReplacements;

			TargetBuilderKey(String id, String instanceId, Integer copies, List<Replace> replacements)
			{
				mId = id;
				mInstanceId = instanceId;
				mCopies = copies;
				mReplacements = replacements;
			}

			/**
			 * Uses the same four fields as equals, with null counting as 0, so equal keys hash
			 * alike in mTargetBuilders.
			 */
			@Override
			public int hashCode()
			{
				final int prime = 31;
				int result = 1;
				result = prime * result + ((mId == null) ? 0 : mId.hashCode());
				result = prime * result + ((mInstanceId == null) ? 0 : mInstanceId.hashCode());
				result = prime * result + ((mCopies == null) ? 0 : mCopies.hashCode());
				result = prime * result + ((mReplacements == null) ? 0 : mReplacements.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj)
			{
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (!(obj instanceof TargetBuilderKey))
					return false;
				TargetBuilderKey other = (TargetBuilderKey)obj;
				if (mId == null)
				{
					if (other.mId != null)
						return false;
				}
				else if (!mId.equals(other.mId))
					return false;
				if (mInstanceId == null)
				{
					if (other.mInstanceId != null)
						return false;
				}
				else if (!mInstanceId.equals(other.mInstanceId))
					return false;
				if (mCopies == null)
				{
					if (other.mCopies != null)
						return false;
				}
				else if (!mCopies.equals(other.mCopies))
					return false;
				if (mReplacements == null)
				{
					if (other.mReplacements != null)
						return false;
				}
				else if (!mReplacements.equals(other.mReplacements))
					return false;
				return true;
			}
		}

		/**
		 * At a section start, opens a new Document whose id is generated from the page's
		 * IDENTIFIER property. Then every target on the page adds a reference to the document
		 * currently open.
		 */
		public void checkDocumentStart(PageView page)
		{
			Targets targets = page.getProperty(MetadataProperties.TARGETS);

			if (isSectionStart(page))
			{
				String documentId =
						mDocumentIdGenerator.generateId(page.getProperty(MetadataProperties.IDENTIFIER));
				mDocumentBuilder = new Document.Builder();
				mDocumentBuilder.setId(documentId);
			}

			if (targets != null)
			{
				for (de.dorrevia.mtext.tonic.view.proptypes.Target target : targets.getTargets())
				{
					String targetMedium = target.getMedium();
					// A target without a medium aborts the whole build with an exception naming
					// "Target.medium".
					if (targetMedium == null || targetMedium.trim().length() == 0)
						throw new WrongOMSParamException("Parameter \"Target.medium\" must not be null or empty",
								"Target.medium");

					String instanceId = target.getInstanceId();
					Integer copies = target.getCopies();
					// Two "print" targets with copies 2 get indices 0 and 1 and stay separate. Two
					// targets with null copies and equal instance id and replacements share one
					// builder.
					TargetBuilderKey key = new TargetBuilderKey(targetMedium, instanceId,
							(copies != null && copies > 0) ? TargetBuilderKey.mCopiesIndex++ : null,
							target.getReplacements());
					Target.Builder targetBuilder = mTargetBuilders.get(key);
					if (targetBuilder == null)
					{
						targetBuilder = new Target.Builder();
						targetBuilder.setMedium(targetMedium);
						targetBuilder.setInstanceId(instanceId);
						targetBuilder.setCopies(copies);
						// Replacement enums are mapped by constant name, so valueOf throws
						// IllegalArgumentException if the OMS enum has no constant of that name.
						for (Replace replace : target.getReplacements())
						{
							targetBuilder
									.addReplacement(new de.dorrevia.mtext.tonic.oms.Replace(replace.getFrom(),
											replace.getTo(), ReplaceType.valueOf(replace.getType().name()),
											ReplaceScope.valueOf(replace.getScope().name()), replace
													.isReplaceToParameter()));

						}
						mTargetBuilders.put(key, targetBuilder);
					}

					DocumentReference.Builder documentReferenceBuilder = new DocumentReference.Builder();
					documentReferenceBuilder.setId(mDocumentBuilder.getBuiltInstance().getId());
					documentReferenceBuilder.setInternalCopies(target.getInternelCopies());
					OutputSettings outputSettings =
							page.getProperty(MetadataProperties.OUTPUT_SETTINGS);
					fillParameters(documentReferenceBuilder, outputSettings, target);

					DocumentReference documentRef = documentReferenceBuilder.build();
					targetBuilder.addDocumentReference(documentRef);
				}
			}
		}

		/**
		 * Merges parameters by name. Output settings "tray=1" and a target "tray=2" give the
		 * single parameter tray=2. Because the map is a HashMap, the parameters are added in no
		 * fixed order.
		 */
		private void fillParameters(DocumentReference.Builder documentReferenceBuilder, OutputSettings outputSettings,
				de.dorrevia.mtext.tonic.view.proptypes.Target target)
		{
			Map<String, Parameter> parameters = new HashMap<String, Parameter>();

			if (outputSettings != null)
			{
				for (Param param : outputSettings.getParameters())
				{
					parameters.put(param.getName(), new Parameter(param.getName(), param.getValue()));
				}
			}

			// target parameters override output settings parameters of the same name
			for (Param param : target.getParameters())
			{
				parameters.put(param.getName(), new Parameter(param.getName(), param.getValue()));
			}

			for (Parameter param : parameters.values())
			{
				documentReferenceBuilder.addParameter(param);
			}

		}

		/**
		 * Closes the page left pending by the previous visit. If the next page starts a section,
		 * or page is null at the document end, the pending page and its document are built into
		 * the descriptor. Otherwise the page is added to the still-open document.
		 */
		private void checkDocumentEnd(PageView page)
		{
			if (mDocumentBuilder != null)
			{
				if (page == null || isSectionStart(page))
				{
					if (page != null)
					{
						OutputSettings outputSettings =
								page.getProperty(MetadataProperties.OUTPUT_SETTINGS);
						if (outputSettings != null)
						{
							Boolean staple = outputSettings.getStaple();
							// At a section boundary, a run ends only if the new section's output
							// settings state a staple value. Otherwise the run continues into the
							// next document. A one-page run gets ON_AND_OFF, which replaces its ON
							// marker.
							if (mStapleOn && staple != null)
							{
								if (mStapledPageCount > 1)
									mPageBuilder.setStaple(STAP_OFF);
								else
									mPageBuilder.setStaple(STAP_ON_AND_OFF);
								mStapleOn = false;
							}
						}
					}
					else
					{
						// At the document end, any open run is closed on the last page.
						if (mStapleOn)
						{
							if (mStapledPageCount > 1)
								mPageBuilder.setStaple(STAP_OFF);
							else
								mPageBuilder.setStaple(STAP_ON_AND_OFF);
						}
					}
					if (mPageBuilder != null)
						mDocumentBuilder.addPage(mPageBuilder.build());
					mDescriptorBuilder.addDocument(mDocumentBuilder.build());
					mDocumentBuilder = null;
				}
				else
				{
					mDocumentBuilder.addPage(mPageBuilder.build());
				}
			}
		}

		/**
		 * Parameters and user data on the document itself go straight onto the descriptor, not
		 * onto any Document.
		 */
		@Override
		public ViewVisitorResult visitDocumentStart(DocumentView element,
				@SuppressWarnings("rawtypes") Map userData)
		{
			OutputSettings outputSettings = element.getProperty(MetadataProperties.OUTPUT_SETTINGS);
			if (outputSettings != null)
			{
				for (Param param : outputSettings.getParameters())
				{
					mDescriptorBuilder.addParameter(new Parameter(param.getName(), param.getValue()));
				}

				for (UserData param : outputSettings.getUserData())
				{
					mDescriptorBuilder
							.addUserData(new de.dorrevia.mtext.tonic.oms.UserData(param.getName(), param.getValue()));
				}
			}
			return ViewVisitorResult.CONTINUE;
		}

		private boolean isSectionStart(PageView page)
		{
			return ViewPropertiesHandler.isFirstSectionPage(page);
		}

		/**
		 * The previous page must be closed before mPageBuilder is replaced below, or it would be
		 * lost. Pages visited before any section start get no builder because no document is open.
		 * SKIP_CHILDREN keeps page content from being visited.
		 */
		@Override
		public ViewVisitorResult visitPageStart(PageView element, @SuppressWarnings("rawtypes") Map userData)
		{
			checkDocumentEnd(element);
			checkDocumentStart(element);
			if (mDocumentBuilder != null)
			{
				mPageBuilder = new Page.Builder();

				int pageWidth = element.getWidth();
				mPageBuilder.setPageWidth(pageWidth);
				int pageHeight = element.getHeight();
				mPageBuilder.setPageHeight(pageHeight);
				mPageBuilder.setDuplexMode(getDuplexMode(element));
				mPageBuilder.setPageSide(getPageSide(element));
				// A 595x842 page is portrait. Square and wider pages are landscape.
				mPageBuilder.setOrientation(
						pageWidth < pageHeight ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE);
				mPageBuilder.setPaperSource(
						element.getProperty(OutputControlProperties.PAPER_SOURCE));
				mPageBuilder.setOutputTray(
						element.getProperty(OutputControlProperties.OUTPUT_TRAY));

				if (isSectionStart(element))
				{
					OutputSettings outputSettings =
							element.getProperty(MetadataProperties.OUTPUT_SETTINGS);
					if (outputSettings != null)
					{
						// Section-level user data is also added to the descriptor, after any
						// document-level user data.
						List<UserData> userDatas = outputSettings.getUserData();
						if (userDatas != null)
							for (UserData item : userDatas)
							{
								mDescriptorBuilder.addUserData(new de.dorrevia.mtext.tonic.oms.UserData(item
										.getName(), item.getValue()));
							}
						// A section whose staple value is true starts a new run at count 1. Any
						// other stated value adds the page to the count.
						Boolean staple = outputSettings.getStaple();
						if (staple != null && staple.booleanValue() == true)
						{
							mPageBuilder.setStaple(STAP_ON);
							mStapleOn = true;
							mStapledPageCount = 1;
						}
						else
							mStapledPageCount++;
					}
					else if (mStapleOn)
						mStapledPageCount++;
				}
				else
				{
					if (mStapleOn)
						mStapledPageCount++;
				}
				// Every page records whether it lies inside an open stapled run.
				mPageBuilder.setStapled(mStapleOn);
			}
			return ViewVisitorResult.SKIP_CHILDREN;
		}

		@Override
		public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult)
		{
			// The last page and document are closed before targets are built, so each target holds
			// all its references.
			checkDocumentEnd(null);

			for (Iterator<Target.Builder> it = mTargetBuilders.values().iterator(); it.hasNext();)
			{
				Target.Builder targetBuilder = it.next();
				mDescriptorBuilder.addTarget(targetBuilder.build());
			}

			return currentResult;
		}

		/**
		 * A missing or unmatched duplex mode falls back to long-edge duplex.
		 */
		private DuplexMode getDuplexMode(PageView element)
		{
			de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode dm =
					element
							.getProperty(OutputControlProperties.DUPLEX_MODE);
			if (dm == null)
				return DuplexMode.DUPLEX_LONG_EDGE;
			switch (dm)
			{
				case SIMPLEX:
					return DuplexMode.SIMPLEX;
				case DUPLEX_LONG_EDGE:
					return DuplexMode.DUPLEX_LONG_EDGE;
				case DUPLEX_SHORT_EDGE:
					return DuplexMode.DUPLEX_SHORT_EDGE;
				default:
					return DuplexMode.DUPLEX_LONG_EDGE;
			}
		}

		/**
		 * A missing or unmatched page side falls back to NEXT.
		 */
		private PageSide getPageSide(PageView element)
		{
			de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide ps =
					element
							.getProperty(OutputControlProperties.PAGE_SIDE);
			if (ps == null)
				return PageSide.NEXT;
			switch (ps)
			{
				case FRONT:
					return PageSide.FRONT;
				case BACK:
					return PageSide.BACK;
				default:
					return PageSide.NEXT;
			}
		}

		/**
		 * Returned unbuilt. build() calls build on it after the visitor has run.
		 */
		public OMSInputDescriptor.Builder getBuilder()
		{
			return mDescriptorBuilder;
		}
	}
}
