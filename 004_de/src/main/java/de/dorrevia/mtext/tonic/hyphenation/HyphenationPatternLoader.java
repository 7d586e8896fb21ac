/*
 * Reads a hyphenation dictionary for a language from a resource provider and streams its contents
 * into one of two sinks. loadPatterns hands a LoadPatternsAction to HyphenationResourceUtil, whose
 * perform receives the language and the dictionary's resource name, loads the resource and keeps
 * it in a field. The loader reads that field after the utility returns, wraps the resource's
 * source as SAX input and feeds it to PatternParser. The parser reports classes, exceptions,
 * patterns and hyphen minimums to a PatternConsumer: PatternConsumerFacade writes them into a
 * HyphenationTree, and HyphenationPatternConsumer copies them into a HyphenationPatternList. Each
 * public call builds a fresh tree or list, so parsed data is never shared between calls.
 */
package de.dorrevia.mtext.tonic.hyphenation;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResourceUtil;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternList;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationPatternListImpl;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * Object for loading hyphenation patterns.
 */
public class HyphenationPatternLoader {

    /**
     * Static and shared by all instances; used only to log parse failures before they propagate.
     */
    private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();

    /**
     * Loads a new {@link HyphenationTree} for the specified {@link Language}.
     * 
     * @param resourceProvider
     *            the {@link IResourceProvider} that provides the hyphenation resources
     * @param language
     *            the {@link Language}
     * @return HyphenationTree
     * @throws HyphenationException
     *             if pattern file could not be loaded
     */
    public HyphenationTree loadHyphenationTree(final IResourceProvider resourceProvider, final Language language)
            throws HyphenationException {
        // A new tree per call; the parser fills it through the facade before trimToSize compacts
        // it.
        HyphenationTree result = new HyphenationTree();
        loadPatterns(resourceProvider, language, new PatternConsumerFacade(result));
        // release unused storage of the tree
        result.trimToSize();
        return result;
    }

    /**
     * Lets the parser fill a HyphenationTree through the PatternConsumer callbacks, with each
     * callback going unchanged to the tree method of the same name.
     */
    private static class PatternConsumerFacade implements PatternConsumer {
        private final HyphenationTree mTree;

        /**
         * @param tree
         *            the {@link HyphenationTree} to forward all method calls to.
         */
        PatternConsumerFacade(final HyphenationTree tree) {
            mTree = tree;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addClass(final String chargroup) {
            mTree.addClass(chargroup);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addException(final String word, final String hyphenatedword) {
            mTree.addException(word, hyphenatedword);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addPattern(final String pattern, final String values) {
            mTree.addPattern(pattern, values);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setHyphenMin(final Integer before, final Integer after) {
            mTree.setHyphenMin(before, after);
        }
    }

    /**
     * Loads the patterns for the specified {@link Language} in a new {@link HyphenationPatternList}.
     * 
     * @param resourceProvider
     *            the {@link IResourceProvider} serving the resources
     * @param language
     *            the {@link Language}
     * @return HyphenationPatternList
     * @throws HyphenationException
     *             if pattern file could not be loaded
     */
    public HyphenationPatternList getPatternList(final IResourceProvider resourceProvider, final Language language)
            throws HyphenationException {
        // The list receives the raw parser events instead of a built tree, so classes, exceptions,
        // patterns and minimums stay separately readable.
        HyphenationPatternList result = new HyphenationPatternListImpl();
        HyphenationPatternConsumer consumer = new HyphenationPatternConsumer(result);
        loadPatterns(resourceProvider, language, consumer);
        return result;
    }

    /**
     * Connects the utility callback to loadPatterns: perform returns nothing, so it stores the
     * loaded resource in mResource for loadPatterns to read afterwards. Provider failures become
     * HyphenationException naming the language and keeping the cause.
     */
    private static class LoadPatternsAction implements HyphenationResourceUtil.HyphenationResourceAction {
        private final IResourceProvider mResourceProvider;
        /**
         * Null until perform succeeds.
         */
        private IResource mResource;

        /**
         * @param resourceProvider
         *            the {@link IResourceProvider} to serve the client's request
         */
        LoadPatternsAction(final IResourceProvider resourceProvider) {
            mResourceProvider = resourceProvider;
        }

        /**
         * {@inheritDoc}
         * 
         * @see de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResourceUtil.HyphenationResourceAction#perform(de.dorrevia.mtext.tonic.data.Language,
         *      de.dorrevia.mtext.resource.DocumentName)
         */
        @Override
        public void perform(final Language language, final DocumentName hyphenationResourceName)
                throws HyphenationException {
            try {
                mResource = mResourceProvider.loadResource(null, hyphenationResourceName, ResourceType.GENERIC);
            } catch (ResourceNotFoundException e) {
                throw new HyphenationException("Hyphenation dictionary for " + language + " could not be found.", e);
            } catch (ProviderException e) {
                throw new HyphenationException("Error loading hyphenation dictionary for " + language + ".", e);
            }
        }
    }

    private void loadPatterns(final IResourceProvider resourceProvider, final Language language,
            final PatternConsumer consumer) throws HyphenationException {
        LoadPatternsAction action = new LoadPatternsAction(resourceProvider);
        HyphenationResourceUtil.performHyphenationResourceAction(language, action);
        // Read only after performHyphenationResourceAction has returned, because perform is what
        // fills the field.
        IResource resource = action.mResource;

        PatternParser parser = new PatternParser(consumer);
        try {
            // SAXSource.sourceToInputSource turns the resource's javax.xml Source into the SAX
            // InputSource that the parser takes.
            InputSource source = SAXSource.sourceToInputSource(resource.getSource());
            parser.parse(source);
        } catch (HyphenationException e) {
            LOGGER.warn("Failed to load hyphenation dictionary " + resource.getName() + ":" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.warn("Caught a runtime exception when loading hyphenation dictionary " + resource.getName() + ":"
                    + e.getMessage(), e);
            throw new HyphenationException(e);
        }
    }

    /**
     * Copies parser events into the collections of a HyphenationPatternList. Exceptions and
     * patterns go into maps through put, so a word or pattern reported twice keeps the value from
     * the last report.
     */
    private static class HyphenationPatternConsumer implements PatternConsumer {

        HyphenationPatternList patternList = null;

        /**
         * @param list
         *            the {@link HyphenationPatternList} to which the events received are to be written.
         */
        public HyphenationPatternConsumer(final HyphenationPatternList list) {
            patternList = list;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addClass(String chargroup) {
            patternList.getClasses().add(chargroup);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addException(String word, String hyphenatedword) {
            patternList.getExceptions().put(word, hyphenatedword);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addPattern(String pattern, String ivalue) {
            patternList.getPatterns().put(pattern, ivalue);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setHyphenMin(Integer before, Integer after) {
            // Both minimums come from one event and are set together, each passed on as given.
            patternList.setMinBefore(before);
            patternList.setMinAfter(after);
        }
    }
}
