/*
 * Walks a DocumentView with a visitor and turns it into an OMSInputDescriptor of documents, pages
 * and output targets. Each first page of a section opens a new Document with a generated id. Pages
 * are finished one visit late, so the last page of a section can still get its staple end mark
 * when the next section starts or the view ends. Targets from page metadata are merged in a
 * LinkedHashMap keyed by medium, instance id, copies index and replacements, and each page that
 * names them adds a DocumentReference to the open document. Targets reach the descriptor only
 * after the last document is flushed.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OMSInputDescriptorBuilder {

    /**
     * Staple marks passed to Page.Builder.setStaple: ON goes on the first page of a stapled run,
     * OFF on the last page of a run longer than one page, and ON_AND_OFF on a run of a single
     * page.
     */
    public static final int STAP_NOT_SET = 0;
    public static final int STAP_ON = 1;
    public static final int STAP_OFF = 2;
    public static final int STAP_ON_AND_OFF = 3;

    /**
     * A fresh visitor per call keeps page, staple and target state apart between builds; only
     * TargetBuilderKey.mCopiesIndex is static and keeps counting across calls.
     */
    public OMSInputDescriptor build(DocumentView documentView) {
        ViewVisitorImpl visitor = new ViewVisitorImpl();
        documentView.accept(visitor, null);
        return visitor.getBuilder().build();
    }

    /**
     * Hands out ids per base name with a running suffix: "letter" gives "letter_0", then
     * "letter_1", while "memo" starts at "memo_0". The map is created on the first call.
     */
    private static class IdGenerator {
        private Map<String, Integer> mIdCounter;

        public synchronized String generateId(String defId) {
            if (mIdCounter == null) {
                mIdCounter = new HashMap<String, Integer>();
            }
            Integer count = mIdCounter.get(defId);
            if (count == null) {
                count = Integer.valueOf(0);
            }
            String resultSuffix = "_" + Integer.toString(count);
            count++;
            mIdCounter.put(defId, count);
            return defId + resultSuffix;
        }

    }

    /**
     * mDocumentBuilder is non-null only while a section's document is open, and mPageBuilder holds
     * the page built on the latest visit, which is added to its document on the next page visit or
     * at document end.
     */
    private static class ViewVisitorImpl extends ViewVisitorAdapter {
        private final OMSInputDescriptor.Builder mDescriptorBuilder = new OMSInputDescriptor.Builder();
        private Document.Builder mDocumentBuilder;
        private Page.Builder mPageBuilder;
        /**
         * Insertion order sets the order of targets in the descriptor; equal keys share one Target
         * builder, so references from several documents can collect on the same target.
         */
        private final Map<TargetBuilderKey, Target.Builder> mTargetBuilders = new LinkedHashMap<TargetBuilderKey, Target.Builder>();
        private final IdGenerator mDocumentIdGenerator = new IdGenerator();
        /**
         * mStapleOn stays true from a section that asks for stapling until a later section with a
         * staple setting, or the end of the view, closes the run; mStapledPageCount counts the
         * run's pages to choose between STAP_OFF and STAP_ON_AND_OFF.
         */
        boolean mStapleOn;
        int mStapledPageCount;

        /**
         * Opens a new Document on a section start, then registers each target named by the page
         * and adds a reference from it to the open document's id. It must run after
         * checkDocumentEnd, since it replaces mDocumentBuilder.
         */
        public void checkDocumentStart(PageView page) {
            Targets targets = page.getProperty(MetadataProperties.TARGETS);

            if (isSectionStart(page)) {
                String documentId = mDocumentIdGenerator.generateId(page.getProperty(MetadataProperties.IDENTIFIER));
                mDocumentBuilder = new Document.Builder();
                mDocumentBuilder.setId(documentId);
            }

            if (targets != null) {
                for (de.dorrevia.mtext.tonic.view.proptypes.Target target : targets.getTargets()) {
                    String targetMedium = target.getMedium();
                    // A medium made only of whitespace counts as empty and aborts the whole build
                    // with WrongOMSParamException.
                    if (targetMedium == null || targetMedium.trim().length() == 0) {
                        throw new WrongOMSParamException("Parameter \"Target.medium\" must not be null or empty",
                                "Target.medium");
                    }
                    String instanceId = target.getInstanceId();
                    Integer copies = target.getCopies();
                    // A target with a positive copies count takes a new value from the shared
                    // static counter, so its key never equals another and it always gets its own
                    // Target builder; targets with no copies, or zero or fewer, share a builder
                    // when medium, instance id and replacements match.
                    TargetBuilderKey key = new TargetBuilderKey(targetMedium, instanceId,
                            copies != null && copies.intValue() > 0 ? Integer.valueOf(TargetBuilderKey.mCopiesIndex++)
                                    : null, target.getReplacements());
                    Target.Builder targetBuilder = mTargetBuilders.get(key);
                    if (targetBuilder == null) {
                        targetBuilder = new Target.Builder();
                        targetBuilder.setMedium(targetMedium);
                        targetBuilder.setInstanceId(instanceId);
                        targetBuilder.setCopies(copies);
                        // Replacement types and scopes are mapped by enum constant name, so
                        // valueOf throws if the view and OMS enums do not share a name.
                        for (Replace replace : target.getReplacements()) {
                            targetBuilder.addReplacement(new de.dorrevia.mtext.tonic.oms.Replace(replace.getFrom(),
                                    replace.getTo(), ReplaceType.valueOf(replace.getType().name()), ReplaceScope
                                            .valueOf(replace.getScope().name()), replace.isReplaceToParameter()));
                        }
                        mTargetBuilders.put(key, targetBuilder);
                    }
                    // A reference is added for every visited page that carries targets, not only
                    // for section starts.
                    DocumentReference.Builder documentReferenceBuilder = new DocumentReference.Builder();
                    documentReferenceBuilder.setId(mDocumentBuilder.getBuiltInstance().getId());
                    documentReferenceBuilder.setInternalCopies(target.getInternelCopies());
                    OutputSettings outputSettings = page.getProperty(MetadataProperties.OUTPUT_SETTINGS);
                    fillParameters(documentReferenceBuilder, outputSettings, target);
                    DocumentReference documentRef = documentReferenceBuilder.build();
                    targetBuilder.addDocumentReference(documentRef);
                }
            }
        }

        /**
         * Target parameters override output-settings parameters of the same name: settings a=1,
         * b=2 plus target b=3 give a=1, b=3. The HashMap decides the order in which they reach the
         * builder.
         */
        private void fillParameters(DocumentReference.Builder documentReferenceBuilder,
                OutputSettings outputSettings, de.dorrevia.mtext.tonic.view.proptypes.Target target) {
            Map<String, Parameter> parameters = new HashMap<String, Parameter>();
            if (outputSettings != null) {
                for (Param param : outputSettings.getParameters()) {
                    parameters.put(param.getName(), new Parameter(param.getName(), param.getValue()));
                }
            }
            for (Param param : target.getParameters()) {
                parameters.put(param.getName(), new Parameter(param.getName(), param.getValue()));
            }
            for (Parameter param : parameters.values()) {
                documentReferenceBuilder.addParameter(param);
            }
        }

        /**
         * Called with the new page before it is built, or with null at the end of the view. On a
         * section start or at the end it closes any staple run on the pending page, adds that page
         * and the finished document, and clears mDocumentBuilder; otherwise it only adds the
         * pending page to the still open document.
         */
        private void checkDocumentEnd(PageView page) {
            if (mDocumentBuilder != null) {
                if (page == null || isSectionStart(page)) {
                    if (page != null) {
                        OutputSettings outputSettings = page.getProperty(MetadataProperties.OUTPUT_SETTINGS);
                        if (outputSettings != null) {
                            Boolean staple = outputSettings.getStaple();
                            // A run is closed only when the new section's settings give any staple
                            // value; with a null value stapling carries on into the new section. A
                            // three-page run has mStapledPageCount 3, so its last page gets
                            // STAP_OFF; a one-page run gets STAP_ON_AND_OFF, replacing the STAP_ON
                            // set on that same page.
                            if (mStapleOn && staple != null) {
                                if (mStapledPageCount > 1) {
                                    mPageBuilder.setStaple(STAP_OFF);
                                } else {
                                    mPageBuilder.setStaple(STAP_ON_AND_OFF);
                                }
                                mStapleOn = false;
                            }
                        }
                    } else {
                        // At the end of the view an open run is closed on the last page, whatever
                        // its settings.
                        if (mStapleOn) {
                            if (mStapledPageCount > 1) {
                                mPageBuilder.setStaple(STAP_OFF);
                            } else {
                                mPageBuilder.setStaple(STAP_ON_AND_OFF);
                            }
                        }
                    }
                    if (mPageBuilder != null) {
                        mDocumentBuilder.addPage(mPageBuilder.build());
                    }
                    mDescriptorBuilder.addDocument(mDocumentBuilder.build());
                    mDocumentBuilder = null;
                } else {
                    mDocumentBuilder.addPage(mPageBuilder.build());
                }
            }
        }

        @Override
        public ViewVisitorResult visitDocumentStart(DocumentView element, @SuppressWarnings("rawtypes") Map userData) {
            // Document-wide parameters and user data go straight onto the descriptor, not onto
            // single documents or pages.
            OutputSettings outputSettings = element.getProperty(MetadataProperties.OUTPUT_SETTINGS);
            if (outputSettings != null) {
                for (Param param : outputSettings.getParameters()) {
                    mDescriptorBuilder.addParameter(new Parameter(param.getName(), param.getValue()));
                }
                for (UserData param : outputSettings.getUserData()) {
                    mDescriptorBuilder.addUserData(new de.dorrevia.mtext.tonic.oms.UserData(param.getName(), param
                            .getValue()));
                }
            }
            return ViewVisitorResult.CONTINUE;
        }

        private boolean isSectionStart(PageView page) {
            return ViewPropertiesHandler.isFirstSectionPage(page);
        }

        @Override
        public ViewVisitorResult visitPageStart(PageView element, @SuppressWarnings("rawtypes") Map userData) {
            // Closing before opening matters: checkDocumentEnd must still see the old document and
            // the pending page before checkDocumentStart replaces the document.
            checkDocumentEnd(element);
            checkDocumentStart(element);
            // Pages before the first section start have no open document and are not recorded.
            if (mDocumentBuilder != null) {
                mPageBuilder = new Page.Builder();
                int pageWidth = element.getWidth();
                mPageBuilder.setPageWidth(pageWidth);
                int pageHeight = element.getHeight();
                mPageBuilder.setPageHeight(pageHeight);
                mPageBuilder.setDuplexMode(getDuplexMode(element));
                mPageBuilder.setPageSide(getPageSide(element));
                // Square pages count as landscape; a 595 by 842 page is portrait, and the same
                // page rotated to 842 by 595 is landscape.
                mPageBuilder.setOrientation(pageWidth < pageHeight ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE);
                mPageBuilder.setPaperSource(element.getProperty(OutputControlProperties.PAPER_SOURCE));
                mPageBuilder.setOutputTray(element.getProperty(OutputControlProperties.OUTPUT_TRAY));
                if (isSectionStart(element)) {
                    OutputSettings outputSettings = element.getProperty(MetadataProperties.OUTPUT_SETTINGS);
                    if (outputSettings != null) {
                        // Each section start appends its user data to the descriptor-wide list,
                        // after the entries added in visitDocumentStart.
                        List<UserData> userDatas = outputSettings.getUserData();
                        if (userDatas != null) {
                            for (UserData item : userDatas) {
                                mDescriptorBuilder.addUserData(new de.dorrevia.mtext.tonic.oms.UserData(
                                        item.getName(), item.getValue()));
                            }
                        }
                        Boolean staple = outputSettings.getStaple();
                        // A section asking for stapling starts a new run at this page with count
                        // 1. Otherwise the count grows by one per page; where no run is open that
                        // count is not read before a new run resets it to 1.
                        if (staple != null && staple.booleanValue()) {
                            mPageBuilder.setStaple(STAP_ON);
                            mStapleOn = true;
                            mStapledPageCount = 1;
                        } else {
                            mStapledPageCount++;
                        }
                    } else if (mStapleOn) {
                        mStapledPageCount++;
                    }
                } else {
                    if (mStapleOn) {
                        mStapledPageCount++;
                    }
                }
                // Each recorded page is flagged with whether it lies inside a staple run, apart
                // from the start and end marks.
                mPageBuilder.setStapled(mStapleOn);
            }
            // Only page-level properties feed the descriptor, so a page's children are not
            // visited.
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
            // Flushes the pending page and the open document first, then adds targets in the order
            // their keys were first seen.
            checkDocumentEnd(null);
            for (Target.Builder targetBuilder : mTargetBuilders.values()) {
                mDescriptorBuilder.addTarget(targetBuilder.build());
            }
            return currentResult;
        }

        /**
         * A missing or unmapped duplex value falls back to DUPLEX_LONG_EDGE.
         */
        private DuplexMode getDuplexMode(PageView element) {
            de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode property =
                    element.getProperty(OutputControlProperties.DUPLEX_MODE);
            if (property == null) {
                return DuplexMode.DUPLEX_LONG_EDGE;
            }
            switch (property) {
                case SIMPLEX:
                    return DuplexMode.SIMPLEX;
                case DUPLEX_SHORT_EDGE:
                    return DuplexMode.DUPLEX_SHORT_EDGE;
                case DUPLEX_LONG_EDGE:
                    return DuplexMode.DUPLEX_LONG_EDGE;
            }
            return DuplexMode.DUPLEX_LONG_EDGE;
        }

        /**
         * A missing value, or any value other than FRONT or BACK, maps to NEXT.
         */
        private PageSide getPageSide(PageView element) {
            de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide property =
                    element.getProperty(OutputControlProperties.PAGE_SIDE);
            if (property == null) {
                return PageSide.NEXT;
            }
            switch (property) {
                case FRONT:
                    return PageSide.FRONT;
                case BACK:
                    return PageSide.BACK;
            }
            return PageSide.NEXT;
        }

        public OMSInputDescriptor.Builder getBuilder() {
            return mDescriptorBuilder;
        }

        /**
         * Decides which targets merge: medium, instance id, copies index and replacements are
         * compared, each allowing null, with replacements compared through List.equals.
         */
        private static class TargetBuilderKey {

            /**
             * Static and never reset, so the index keeps growing across pages, documents and
             * builds.
             */
            static int mCopiesIndex;
            private final String mId;
            private final String mInstanceId;
            private final Integer mCopies;
            private final List<Replace> mReplacements;

            TargetBuilderKey(String id, String instanceId, Integer copies, List<Replace> replacements) {
                mId = id;
                mInstanceId = instanceId;
                mCopies = copies;
                mReplacements = replacements;
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((mId == null) ? 0 : mId.hashCode());
                result = prime * result + ((mInstanceId == null) ? 0 : mInstanceId.hashCode());
                result = prime * result + ((mCopies == null) ? 0 : mCopies.hashCode());
                result = prime * result + ((mReplacements == null) ? 0 : mReplacements.hashCode());
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (!(obj instanceof TargetBuilderKey)) {
                    return false;
                }
                TargetBuilderKey other = (TargetBuilderKey) obj;
                if (mId == null) {
                    if (other.mId != null) {
                        return false;
                    }
                } else if (!mId.equals(other.mId)) {
                    return false;
                }
                if (mInstanceId == null) {
                    if (other.mInstanceId != null) {
                        return false;
                    }
                } else if (!mInstanceId.equals(other.mInstanceId)) {
                    return false;
                }
                if (mCopies == null) {
                    if (other.mCopies != null) {
                        return false;
                    }
                } else if (!mCopies.equals(other.mCopies)) {
                    return false;
                }
                if (mReplacements == null) {
                    if (other.mReplacements != null) {
                        return false;
                    }
                } else if (!mReplacements.equals(other.mReplacements)) {
                    return false;
                }
                return true;
            }
        }
    }
}
