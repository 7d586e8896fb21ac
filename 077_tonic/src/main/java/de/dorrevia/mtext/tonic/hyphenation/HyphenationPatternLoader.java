/*
 * Reads a language's hyphenation dictionary from a resource provider and feeds its parsed entries
 * into one of two sinks, a HyphenationTree or a HyphenationPatternList. Both public methods go
 * through loadPatterns, which first has HyphenationResourceUtil run a LoadPatternsAction for the
 * language to fetch the resource, then hands the resource's source to a PatternParser. The parser
 * reports character classes, exceptions, patterns and hyphen minimums to a PatternConsumer:
 * PatternConsumerFacade forwards them into the tree, and HyphenationPatternConsumer stores them in
 * the list. Lookup and parse failures reach the caller as HyphenationException.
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

public class HyphenationPatternLoader
{
    private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();

    /**
     * Load the hyphenation dictionary for the given language from the resource provider.
     *
     * @param resourceProvider
     * @param language
     * @return a hyphenation tree
     * @throws HyphenationException
     */
    public HyphenationTree loadHyphenationTree(IResourceProvider resourceProvider, Language language) throws HyphenationException
    {
        // The facade fills the tree in place while parsing, and trimToSize runs only after
        // loadPatterns returns, so nothing is added after trimming; if loading fails the exception
        // propagates and no tree is returned.
        HyphenationTree result = new HyphenationTree();
        loadPatterns(resourceProvider, language, new PatternConsumerFacade(result));
        result.trimToSize();
        return result;

    }

    /**
     * Adapts the HyphenationTree to PatternConsumer so the parser can fill the tree directly; each
     * callback passes its arguments unchanged to the tree method of the same name.
     */
    private static class PatternConsumerFacade implements PatternConsumer {

        private final HyphenationTree mTree;

        /**
         * @param tree
         *            tree
         */
        PatternConsumerFacade(HyphenationTree tree) {
            mTree = tree;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addClass(String chargroup) {
            mTree.addClass(chargroup);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addException(String word, String hyphenatedword) {
            mTree.addException(word, hyphenatedword);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addPattern(String pattern, String values) {
            mTree.addPattern(pattern, values);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setHyphenMin(Integer before, Integer after) {
            mTree.setHyphenMin(before, after);
        }
    }

    /**
     * Load hyphenation patterns
     *
     * @param resourceProvider
     * @param language
     * @return hyphenation pattern list
     * @throws HyphenationException
     */
    public HyphenationPatternList getPatternList(IResourceProvider resourceProvider, Language language) throws HyphenationException
    {
        // Unlike loadHyphenationTree, this keeps the entries as the parser reports them in a list,
        // with no trimming step.
        HyphenationPatternList result = new HyphenationPatternListImpl();
        HyphenationPatternConsumer consumer = new HyphenationPatternConsumer(result);
        loadPatterns(resourceProvider, language, consumer);
        return result;
    }

    /**
     * Callback that HyphenationResourceUtil runs with the dictionary's document name; it keeps the
     * loaded resource in mResource so loadPatterns can read it after the call returns, and a fresh
     * action is created for each load.
     */
    private static class LoadPatternsAction implements HyphenationResourceUtil.HyphenationResourceAction
    {
        private final IResourceProvider mResourceProvider;
        private IResource mResource;
        
        LoadPatternsAction(IResourceProvider resourceProvider)
        {
            mResourceProvider = resourceProvider;
        }
        
        @Override
        public void perform(Language language, DocumentName hyphenationResourceName) throws HyphenationException 
        {
            try
            {
				// Fetched as a generic resource with a null first argument; the two provider
				// failures are told apart so a missing dictionary and a provider error give
				// different messages, both naming the language.
				mResource = mResourceProvider.loadResource(null, hyphenationResourceName, ResourceType.GENERIC);
            }
            catch (ResourceNotFoundException ex)
            {
                throw new HyphenationException("Hyphenation dictionary for " + language + " could not be found.", ex);
            }
            catch (ProviderException ex)
            {
                throw new HyphenationException("Error loading hyphenation dictionary for " + language + ".", ex);
            }
        }
    }
    
    /**
     * Load hyphenation patterns
     *
     * @param resourceProvider
     * @param language
     * @param consumer a callback function to put the patterns into, or other objects
     * @throws HyphenationException
     */
    private void loadPatterns(IResourceProvider resourceProvider, Language language, PatternConsumer consumer) throws HyphenationException
    {
    	// The action is local to this call, so separate loads never share the stored resource.
    	LoadPatternsAction action = new LoadPatternsAction(resourceProvider);
    	HyphenationResourceUtil.performHyphenationResourceAction(language, action);
    	IResource resource = action.mResource;
        PatternParser parser = new PatternParser(consumer);
        try 
        {
            // The resource's Source is turned into a SAX InputSource because that is what the
            // parser takes.
            InputSource source = SAXSource.sourceToInputSource(resource.getSource());
            parser.parse(source);
        } 
        catch (HyphenationException ex)
        {
			// Rethrow, but also notify LOGGER.
            LOGGER.warn("Failed to load hyphenation dictionary " + resource.getName() + ":" + ex.getMessage(), ex);
            throw ex;
        }
        catch (Exception ex) 
        {
            // Any other exception, runtime ones from the parser or the consumer included, is
            // logged and wrapped, so callers only have to handle HyphenationException.
            LOGGER.warn("Caught a runtime exception when loading hyphenation dictionary " + resource.getName() + ":" + ex.getMessage(), ex);
            throw new HyphenationException(ex);
        }
    }
    
    /**
     * Stores parsed entries in a HyphenationPatternList: classes are added to its class
     * collection, exceptions and patterns are put under the word or pattern as key, and the two
     * hyphen minimums are set separately.
     */
    private static class HyphenationPatternConsumer implements PatternConsumer 
    { 
        HyphenationPatternList patternList = null;
        
        public HyphenationPatternConsumer(HyphenationPatternList list)
        {
            patternList = list;
        }
        
        /** @see PatternConsumer#addClass(String) */
        public void addClass(String chargroup) {
            patternList.getClasses().add(chargroup);
        }
        
        /** @see PatternConsumer#addException(String, String) */
        public void addException(String word, String hyphenatedword) 
        {
            patternList.getExceptions().put(word, hyphenatedword);
        }
        
        /** @see PatternConsumer#addPattern(String, String) */
        public void addPattern(String pattern, String values) 
        {
            patternList.getPatterns().put(pattern, values);
        }
        
        /** @see PatternConsumer#setHyphenMin(Integer, Integer) */
        public void setHyphenMin(Integer before, Integer after) 
        {
        	patternList.setMinBefore(before);
        	patternList.setMinAfter(after);
        }
    }
}
