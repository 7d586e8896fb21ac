/*
 * Validates a providers configuration and collects every problem as an InvalidConfigurationInfo in
 * a caller-supplied collection, throwing only when the configuration root is missing. validate
 * walks the providers and runs three checks on each, in a fixed order. checkPriceLists checks each
 * price list entry, loads the referenced price list XML through the optional URI resolver, and
 * returns the price lists that are active now or start later. checkAddServiceNumberRanges checks
 * the chains of following number ranges for loops and dangling keys, and checks that add services
 * reference known ranges. checkTariffClasses then matches the provider's tariff classes and
 * tariffs by name against the price lists returned by the first check.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.ConfigurationWrapper;
import de.dorrevia.moms.mdo.configuration.model.pricelists.PriceListConfiguration;
import de.dorrevia.moms.mdo.configuration.model.providers.AddService;
import de.dorrevia.moms.mdo.configuration.model.providers.AddServiceNumberRange;
import de.dorrevia.moms.mdo.configuration.model.providers.Configuration;
import de.dorrevia.moms.mdo.configuration.model.providers.PriceList;
import de.dorrevia.moms.mdo.configuration.model.providers.Provider;
import de.dorrevia.moms.mdo.configuration.model.providers.Tariff;
import de.dorrevia.moms.mdo.configuration.model.providers.TariffClass;
import de.dorrevia.moms.mdo.configuration.model.tools.AddServiceNumberRangeKeyGenerator;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo.Severity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless across calls apart from the logger and resolver set at construction, so one instance
 * can validate several configurations.
 */
public class ProvidersConfigurationValidator {
    private final Log logger;
    /**
     * Stays null when built with the no-argument constructor; every price list load is then
     * skipped, so no price list content is compared later.
     */
    private URIResolver uriResolver;

    /**
     * Pairs a price list entry with its start converted to an Instant and with the loaded price
     * list XML, so later checks need neither reparse dates nor reload files.
     */
    private static final class PriceListInfo {
        PriceList priceList = null;
        Instant instantValidSince = null;
        PriceListConfiguration priceListConfiguration = null;

        PriceListInfo(PriceList priceList, Instant instantValidSince, PriceListConfiguration priceListConfiguration) {
            this.priceList = priceList;
            this.instantValidSince = instantValidSince;
            this.priceListConfiguration = priceListConfiguration;
        }
    } 

    /**
     * Constructs an <code>ProvidersConfigurationValidator</code> without an URI resolver,
     * so price list files are not loaded.
     * 
     * @throws ConfigurationException Thrown when the logger cannot be created
     */
    public ProvidersConfigurationValidator() throws ConfigurationException {
        // A logger failure is wrapped so both constructors report construction problems only as
        // ConfigurationException.
        try {
            this.logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
        } catch (Exception e) {
            throw new ConfigurationException("Couldn't create logger: " + e.getMessage(), e);
        }
    }
    
/**
  * Constructs an <code>ProvidersConfigurationValidator</code> that uses an URI resolver.
  * @param uriResolver to resolve URIs to get additional configuration files
  * @throws ConfigurationException Thrown when the logger cannot be created
  */
  public ProvidersConfigurationValidator(URIResolver uriResolver) throws ConfigurationException {
    // Delegates first so the logger exists before the resolver is stored.
    this();
    this.uriResolver = uriResolver;
  }

  /**
     * Loads the price list XML from given URI and creates an XML object instance for it.
     * @param priceListUrl the URI the price list XML should be loaded from
     * @return The price list configuration, or <code>null</code> if there is no URI resolver or nothing was resolved
     * @throws TransformerException
     * @throws IOException
     */
    private PriceListConfiguration loadPriceListXML(String priceListUrl) throws TransformerException, IOException, ConfigurationException {
        // No resolver means nothing can be loaded; callers treat null as "not loaded".
        if (uriResolver == null) return null;
      
        Source resolverSource = null;
        InputStream inputStream;
        BufferedInputStream bufferedInputStream;
        ByteArrayOutputStream out;
        PriceListConfiguration priceListConfiguration = null;
        
        // The base argument is null, so the URL is passed to the resolver exactly as written in
        // the configuration.
        resolverSource = uriResolver.resolve(priceListUrl, null);
        // Stream sources are copied fully into memory before parsing, so the stream can be closed
        // before ConfigurationWrapper sees the bytes.
        if (resolverSource instanceof StreamSource) {
            inputStream = ((StreamSource)resolverSource).getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            
            int bytesRead;
            byte []bytes = new byte[1024];
            
            out = new ByteArrayOutputStream();
            try {
                // Reads in 1024-byte chunks until read returns -1, which marks the end of the
                // stream.
                while ((bytesRead = bufferedInputStream.read(bytes, 0, bytes.length)) != -1) {
                    out.write(bytes, 0, bytesRead);
                }
                out.flush();
            } finally {
                // Closing the buffered wrapper also closes the resolver's underlying stream, even
                // when reading fails.
                bufferedInputStream.close();
            }
            
            // The whole price list document is parsed from the collected bytes into a
            // PriceListConfiguration.
            priceListConfiguration = (PriceListConfiguration)ConfigurationWrapper.load(out.toByteArray(), PriceListConfiguration.class).getObject();
          }
          else if (resolverSource instanceof DOMSource) {
            // An already parsed DOM needs no reading and is loaded from its node directly.
            priceListConfiguration = (PriceListConfiguration)ConfigurationWrapper.load(((DOMSource)resolverSource).getNode(), PriceListConfiguration.class).getObject();
          }
          else if (resolverSource != null) {
            // Any other Source type is reported as an exception, which checkPriceLists records as
            // a loading error. A null source falls through and yields null.
            throw new ConfigurationException("Type of resolved source is not supported yet: " + resolverSource.getClass().getName());
          }

          return(priceListConfiguration);
    }

    /**
     * Finds a range by a key of the form "indicator|from|to" with a linear scan; the first range
     * whose three values match wins, and null means no match.
     */
    private AddServiceNumberRange getNumberRange(String keyOfNumberRange, List<AddServiceNumberRange> listOfNumberRanges) {
        AddServiceNumberRange numberRange = null;
        // StringUtils.split drops empty tokens, so a key such as "X||5" gives two fragments and
        // can never match.
        String[] keyFragments = StringUtils.split(keyOfNumberRange, '|');
        
        // Only keys with exactly three fragments are looked up; any other shape returns null and
        // is reported by the caller as an unknown range.
        if (keyFragments.length == 3) {
            for (AddServiceNumberRange numberRangeCurr: listOfNumberRanges) {
                // The transmission numbers are compared in their toString form, so the key must
                // spell them exactly as that form does.
                if (Objects.equals(numberRangeCurr.getServiceIndicator(), keyFragments[0]) &&
                    Objects.equals(numberRangeCurr.getTransmissionNumberFrom().toString(), keyFragments[1]) &&
                    Objects.equals(numberRangeCurr.getTransmissionNumberTo().toString(), keyFragments[2])
                   ) {
                    numberRange = numberRangeCurr;
                    break;
                }
            }
        }

        return(numberRange);
    }
    
    /**
     * Returns the loaded price lists to check tariffs against: first the latest one that has
     * already started, then every future one in document order. For example, if A and B both
     * started before now, B later than A, and C starts in the future, the result is [B, C].
     * Missing attributes and load failures are recorded in invalidConfigurations instead of
     * thrown.
     */
    protected List<PriceListInfo> checkPriceLists(Collection<InvalidConfigurationInfo> invalidConfigurations, NodeResolver nodeResolver, List<PriceList> priceLists, Provider provider) {
        boolean containsValidPriceList = false;
        List<PriceListInfo> validPriceLists = new ArrayList<>();
        PriceListInfo currentValidPriceList = null;
        PriceListConfiguration priceListConfiguration;
        final String providerName = provider.getName();
        
        // A missing or empty list skips all per-entry checks and records one missing-price-lists
        // error on the provider.
        if (priceLists != null && priceLists.size() != 0) {
            Instant validSinceInstant = null;
            // The current instant is independent of the JVM's time zone, so the isBefore checks
            // compare absolute points in time.
            final Instant instantNow = Instant.now();
            
            for (PriceList priceListCurr: priceLists) {
                final XMLGregorianCalendar validSince = priceListCurr.getValidSince();
                
                // A missing validSince is reported, but the entry's URL and version are still
                // checked.
                if (validSince == null) {
                    invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ConfigurationValidator.requiredAttribute", "validSince"),
                                              nodeResolver.resolveNode(priceListCurr, "validSince"), "validSince", true));
                  }
                else {
                    // A validSince without its own offset is read in CET; a value carrying an
                    // offset keeps it.
                    validSinceInstant = validSince.toGregorianCalendar(TimeZone.getTimeZone("CET"), Locale.getDefault(), null).toInstant();
                    // This flag depends only on the date, so an entry that has started counts as
                    // active even if its XML later fails to load.
                    if (validSinceInstant.isBefore(instantNow)) {
                        containsValidPriceList = true;
                    }
                }
                
                final String priceListUrl = priceListCurr.getPriceListUrl();
                
                // Null and empty URLs are treated alike as a missing required attribute.
                if (priceListUrl == null || priceListUrl.isEmpty()) {
                    invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ConfigurationValidator.requiredAttribute", "priceListUrl"),
                                                                                nodeResolver.resolveNode(priceListCurr, "priceListUrl"), "priceListUrl", true));
                }
                else {

                    try {
                        // Without a resolver, nothing is loaded and no load or version errors can
                        // arise, so the returned list stays empty.
                        if (uriResolver != null) {
                            priceListConfiguration = loadPriceListXML(priceListUrl);
                            
                            if (priceListConfiguration != null) {
                                // Entries without validSince are still version-checked but never
                                // enter the returned list.
                                if (validSince != null) {
                                    if (validSinceInstant.isBefore(instantNow)) {
                                        // Keeps only the latest already-started entry. Because
                                        // isAfter is strict, the first of two entries with the
                                        // same start wins.
                                        if ((currentValidPriceList == null) || (validSinceInstant.isAfter(currentValidPriceList.instantValidSince))) { 
                                            currentValidPriceList = new PriceListInfo(priceListCurr, validSinceInstant, priceListConfiguration);
                                        }
                                    }
                                    else {
                                        // Future entries are all kept, since tariffs must also
                                        // exist in price lists that start later.
                                        validPriceLists.add(new PriceListInfo(priceListCurr, validSinceInstant, priceListConfiguration));
                                    }
                                }

                                // A missing version compares as the empty string, so it matches
                                // only a loaded file whose version is exactly "".
                                String priceListVersion = priceListCurr.getVersion() == null ? "" : priceListCurr.getVersion();
                                
                                // The version in the configuration must equal the version inside
                                // the loaded price list file.
                                if (!priceListVersion.equals(priceListConfiguration.getVersion())) {
                                    invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR, 
                                                                                                Messages.getString("ProvidersConfigurationValidator.improperPriceListVersion", priceListVersion, 
                                                                                                                   providerName, priceListConfiguration.getVersion(), priceListUrl),
                                                                                                nodeResolver.resolveNode(priceListCurr, "version"), "version", true));
                                  } // if
                            } // if
                            else {
                                // The resolver resolved nothing for this URL, so the entry is
                                // reported as not found.
                                invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,   Messages.getString("ProvidersConfigurationValidator.errorLoadingPriceList", priceListCurr.getVersion(), 
                                                                                                    providerName, Messages.getString("URIResolver.resourceNotFound", priceListUrl)),
                                                                                                    nodeResolver.resolveNode(priceListCurr, "priceListUrl"), "priceListUrl", true));
                            } // else
                         } // if
                      }  // try
                      catch (Exception e) {
                        // Exceptions without a message are reported by their simple class name,
                        // e.g. "NullPointerException".
                        final String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                        
                        invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.errorLoadingPriceList", 
                                                                            priceListCurr.getVersion(), providerName, message),
                                                                            nodeResolver.resolveNode(priceListCurr), "priceListUrl", true));
                      } // catch
                } // else
            } // for
                
            // The no-active error is attached to the first entry's validSince, because no single
            // entry is at fault.
            if (! containsValidPriceList) {
                invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.noActivePriceList", providerName),
                                                                                nodeResolver.resolveNode(priceLists.get(0), "validSince"), "validSince", true));
              }
            else if (currentValidPriceList != null) {
                validPriceLists.add(0, currentValidPriceList);
            }
        } // if
        else {
            invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.missingPriceLists", providerName),
                                                                                nodeResolver.resolveNode(provider), "name", true));
          }

        return(validPriceLists);
    }

    /**
     * Checks the following-range chains for loops and missing targets, then checks that each add
     * service of each tariff class names a known range. Loop detection starts from every range, so
     * each chain is walked once per starting point.
     */
    protected void checkAddServiceNumberRanges(Collection<InvalidConfigurationInfo> invalidConfigurations, NodeResolver nodeResolver, List<AddServiceNumberRange> listOfNumberRanges, List<TariffClass> listOfTariffs) {
        Map<String,AddServiceNumberRange> listOfNumberRangesForLookup = new HashMap<>();
        
        // index the number ranges by their key for the lookup of following number ranges
        for (AddServiceNumberRange numRangeCurr: listOfNumberRanges) {
            // Ranges producing the same key collapse to the one put last, which is the one later
            // chain lookups will find.
            listOfNumberRangesForLookup.put(AddServiceNumberRangeKeyGenerator.createNumberRangeKey(numRangeCurr), numRangeCurr);
        }
        
        if (listOfNumberRanges != null) {
            // Shared across all starting ranges, so a loop reached from several starting points is
            // reported once.
            List<List<AddServiceNumberRange>> listOfNumberRangeLoops = new ArrayList<>();
            
            for (AddServiceNumberRange numRangeCurr: listOfNumberRanges) {
                // A null chain starts a fresh path from each range.
                checkFollowingNumberRangeLoop(invalidConfigurations, nodeResolver, numRangeCurr, listOfNumberRangesForLookup, null, listOfNumberRangeLoops);
            }
        }
        
        for (TariffClass tariffClasseCurr: listOfTariffs) {
            List<AddService> listOfAddServices = tariffClasseCurr.getAddServices();
            
            // Tariff classes without add services have nothing to check.
            if (listOfAddServices == null) continue; 
            
            for (AddService addServiceCurr: listOfAddServices) {
                final String numberRangeOfAddServiceKey = addServiceCurr.getNumberRange();
                
                // A missing range reference is only a warning, unlike an unknown one.
                if (numberRangeOfAddServiceKey == null) {
                    invalidConfigurations.add(new InvalidConfigurationInfo(Severity.WARNING, Messages.getString("ProvidersConfigurationValidator.missingNumberRange", addServiceCurr.getName()),
                                                                                    nodeResolver.resolveNode(addServiceCurr), "numberRange", true));
                }
                else {
                    // Resolved by splitting the key rather than through the lookup map, so
                    // matching depends on getNumberRange's three-part format.
                    AddServiceNumberRange numberRange = getNumberRange(numberRangeOfAddServiceKey, listOfNumberRanges);
                    if (numberRange == null) {
                        invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString("ProvidersConfigurationValidator.unknownNumberRange", 
                                                                                addServiceCurr.getName(), addServiceCurr.getNumberRange()), 
                                                                                nodeResolver.resolveNode(addServiceCurr, "numberRange"), "numberRange", true));
                      }
                }
            }
        }
    }
        
    /**
     * Follows getFollowingNumberRange keys from the current range, recursing with the growing
     * chain of ranges visited on this path. It stops when a range repeats, a key is missing or
     * unknown, or a range has no follower. For A→B→C→A started at A, the chain becomes [A, B, C],
     * and meeting A again reports the loop.
     */
    private void checkFollowingNumberRangeLoop(Collection<InvalidConfigurationInfo> invalidConfigurations, NodeResolver nodeResolver, AddServiceNumberRange currentNumberRange, 
                                                Map<String, AddServiceNumberRange> listOfNumberRangesForLookup, List<AddServiceNumberRange> loopOfNumberRanges,
                                                List<List<AddServiceNumberRange>> listOfNumberRangeLoops) {
        // Detect loop references (using brute force)
        if (loopOfNumberRanges != null && loopOfNumberRanges.contains(currentNumberRange)) {

            // Started at B, the same loop yields the chain [B, C, A]. It has the same members as
            // [A, B, C], so it is not reported again.
            if (!containsLoop(loopOfNumberRanges, listOfNumberRangeLoops)) {
                invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.followingNumberRangeLoop", 
                                                                                       AddServiceNumberRangeKeyGenerator.createNumberRangeKeys(loopOfNumberRanges)), 
                                                                                       nodeResolver.resolveNode(currentNumberRange))); 
            }
            
            // Every loop found is recorded, including ones already present, so later comparisons
            // see all paths.
            listOfNumberRangeLoops.add(loopOfNumberRanges);
            
            return;
        }

        // Check the nested number range
        final String followingNumberRanageKey = currentNumberRange.getFollowingNumberRange();
        
        // An absent or empty following key ends the chain without error.
        if ((followingNumberRanageKey != null) && (! followingNumberRanageKey.isEmpty())) {
            AddServiceNumberRange followingNumberRange = listOfNumberRangesForLookup.get(followingNumberRanageKey);
            
            // A key with no range in the lookup map is reported against the range that names it,
            // and the chain ends there.
            if (followingNumberRange == null) {
                invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.missingFollowingNumberRange", 
                                                                AddServiceNumberRangeKeyGenerator.createNumberRangeKey(currentNumberRange), followingNumberRanageKey), 
                                                                nodeResolver.resolveNode(currentNumberRange)));
            }
            else {
                // The chain list is created lazily on the first step. Later steps add to the same
                // list object, so the whole path from the starting range stays visible.
                if (loopOfNumberRanges == null) { 
                    loopOfNumberRanges = new ArrayList<>();
                }
                
                loopOfNumberRanges.add(currentNumberRange);
                
                // Recursion depth is bounded by the number of ranges plus one, because any repeat
                // ends the walk.
                checkFollowingNumberRangeLoop(invalidConfigurations, nodeResolver, followingNumberRange, listOfNumberRangesForLookup, loopOfNumberRanges, listOfNumberRangeLoops);
            }
        }
    }

    /**
     * Treats two loops as equal when they have the same size and every member of the new loop is
     * in the old one, ignoring order and starting point.
     */
    private boolean containsLoop(List<AddServiceNumberRange> newLoop, List<List<AddServiceNumberRange>> listOfNumberRangeLoops) {
        boolean containsLoop = false;
        
        for (List<AddServiceNumberRange> listOfNumberRangesCurr: listOfNumberRangeLoops) {
            // Loops of different length can never match, so they are skipped before the membership
            // test.
            if (listOfNumberRangesCurr.size() != newLoop.size()) { continue; }
            
            // Assumes a match until a member of the new loop is missing from the candidate.
            containsLoop = true;
            for (AddServiceNumberRange loopNumberRangeCurr: newLoop) {
                if (!listOfNumberRangesCurr.contains(loopNumberRangeCurr)) { 
                    containsLoop = false; 
                    break; 
                }
            }
            
            if (containsLoop) { break; }
        }
        
        return(containsLoop);
    }  
   
  /**
   * With isNow, each configured tariff class and tariff must exist in every given price list.
   * Without isNow, each needs to exist in at least one of them. Tariffs with BZE or BZA minimums
   * set always draw a warning, but only when there is a price list to compare against.
   */
  protected void checkTariffClasses(List<PriceListInfo> validPriceLists, boolean isNow, Collection<InvalidConfigurationInfo> invalidConfigurations, 
                                  NodeResolver nodeResolver,  Provider provider) {
    List<TariffClass> tariffClasses;
    final String providerName = provider.getName();

    tariffClasses = provider.getTariffClasses();
    // With no tariff classes, only this error is recorded and all other checks are skipped.
    if (tariffClasses == null || tariffClasses.size() == 0) {
        invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  Messages.getString("ProvidersConfigurationValidator.missingTariffClasses", providerName),
                                                                                nodeResolver.resolveNode(provider)));
      }
    else if (validPriceLists != null && validPriceLists.size() != 0) {
      if (isNow) {
        Set<String> tariffClassNames = null;
        Set<String> tariffNames = null;
        
        for (TariffClass tariffClassCurr: tariffClasses) {
          for (PriceListInfo priceListInfoCurr: validPriceLists) {
            // Looks up the price list's tariff class with the same name; null means this price
            // list lacks it.
            final de.dorrevia.moms.mdo.configuration.model.pricelists.TariffClass priceListTariffClassCurr = priceListInfoCurr.priceListConfiguration.getTariffClass().stream()
                                                 .filter(tc -> tc.getName().equals(tariffClassCurr.getName()))
                                                 .findFirst()
                                                 .orElse(null);

            if (priceListTariffClassCurr == null) {
              invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  
                                                                          Messages.getString("ProvidersConfigurationValidator.unknownTariffClass", tariffClassCurr.getName(), providerName, priceListInfoCurr.priceList.getPriceListUrl()),
                                                                          nodeResolver.resolveNode(tariffClassCurr), "name", true));
            }
            else {
              // Tariffs are checked only inside a class that this price list knows, so an unknown
              // class gives one error rather than one per tariff.
              for (Tariff tariffCurr: tariffClassCurr.getTariffs()) {
                final de.dorrevia.moms.mdo.configuration.model.pricelists.Tariff priceListTariff = priceListTariffClassCurr.getTariffs().stream()
                                                                                                        .filter(t -> t.getName().equals(tariffCurr.getName()))
                                                                                                        .findFirst()
                                                                                                        .orElse(null);

                if (priceListTariff == null) {
                  invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR,  
                                                                              Messages.getString("ProvidersConfigurationValidator.unknownTariff", 
                                                                              tariffClassCurr.getName() + "/" + tariffCurr.getName(), providerName, priceListInfoCurr.priceList.getPriceListUrl()),
                                                                              nodeResolver.resolveNode(tariffCurr), "name", true));
                   }
                }
            }
          }
        }
      }
      else {
        // Builds the union of tariff names per class name across all given price lists, so a name
        // found in any of them counts as known.
        Map<String, List<String>> tariffsByTariffClassName = new HashMap<>();
        
        for (PriceListInfo priceListInfoCurr: validPriceLists) {
          for (de.dorrevia.moms.mdo.configuration.model.pricelists.TariffClass tariffClassCurr: priceListInfoCurr.priceListConfiguration.getTariffClass()) {
            List<String> tariffNames = tariffsByTariffClassName.get(tariffClassCurr.getName());
            
            // The first price list holding a class seeds its name list; later ones add only names
            // not yet present.
            if (tariffNames == null) {
              tariffNames = tariffClassCurr.getTariffs().stream().map(t -> t.getName()).collect(Collectors.toList());
              tariffsByTariffClassName.put(tariffClassCurr.getName(), tariffNames);
              }
            else {
              for (de.dorrevia.moms.mdo.configuration.model.pricelists.Tariff tariffCurr: tariffClassCurr.getTariffs()) {
                if (! tariffNames.contains(tariffCurr.getName())) {
                  tariffNames.add(tariffCurr.getName());
                  }
                }
              }
            }
          }
          
          for (TariffClass tariffClassCurr: tariffClasses) {
            List<String> tariffNames = tariffsByTariffClassName.get(tariffClassCurr.getName());

            // A class name found in no price list is reported once, and its tariffs are not
            // checked.
            if (tariffNames == null) {
              invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR, 
                                                                          Messages.getString("ProvidersConfigurationValidator.unknownTariffClassNowOrLater", tariffClassCurr.getName(), providerName),
                                                                          nodeResolver.resolveNode(tariffClassCurr), "name", true));
              }
            else {
              for (Tariff tariffCurr: tariffClassCurr.getTariffs()) {
                if (! tariffNames.contains(tariffCurr.getName())) {
                  invalidConfigurations.add(new InvalidConfigurationInfo(Severity.ERROR, 
                                                                          Messages.getString("ProvidersConfigurationValidator.unknownTariffNowOrLater", tariffClassCurr.getName() + "/" + tariffCurr.getName(), providerName),
                                                                          nodeResolver.resolveNode(tariffCurr), "name", true));
                  }
                }
              }
            }
        }
        
        // Any tariff with a BZE minimum set is reported as a warning, whatever the price lists
        // contain.
        tariffClasses.stream().flatMap(tc -> tc.getTariffs().stream().filter(t -> t.getMinDocsBZE() != null))
                              .forEach(t -> invalidConfigurations.add(new InvalidConfigurationInfo(Severity.WARNING, 
                                                                                                        Messages.getString("ProvidersConfigurationValidator.BZEMinimumAmountConfigured", t.getName(), providerName),
                                                                                                        nodeResolver.resolveNode(t), "minDocsBZE", true)));
        // The same warning rule for the BZA minimum, reported on the minDocsBZA attribute.
        tariffClasses.stream().flatMap(tc -> tc.getTariffs().stream().filter(t -> t.getMinDocsBZA() != null))
                              .forEach(t -> invalidConfigurations.add(new InvalidConfigurationInfo(Severity.WARNING, 
                                                                                                        Messages.getString("ProvidersConfigurationValidator.BZAMinimumAmountConfigured", t.getName(), providerName),
                                                                                                        nodeResolver.resolveNode(t), "minDocsBZA", true)));
      }
    }

    /**
     * Validates the configuration to find invalid content and references.
     * @param invalidConfigurations The list of invalid configurations to add new invalid configurations to
     * @param nodeResolver The node resolver to get the DOM node for invalid configuration reporting
     * @param configuration Contains the root configuration
     * @throws ConfigurationException thrown to report on configuration problems
     */
  public void validate(Collection<InvalidConfigurationInfo> invalidConfigurations, NodeResolver nodeResolver, 
                      Configuration configuration) throws ConfigurationException {
    // Only a missing root aborts validation; every other problem is collected.
    if (configuration == null)
      throw(new ConfigurationException("Invalid M/OMS DO providers configuration, missing part for 'Configuration'."));      
        
    logger.info("Validate providers configuration");
        
    // Providers are validated independently, and their findings add to the same collection.
    for (Provider providerCurr: configuration.getProviders()) {
        // Must run first, because its result decides which price lists the tariff check compares
        // against.
        final List<PriceListInfo> validPriceLists = checkPriceLists(invalidConfigurations, nodeResolver, providerCurr.getPriceLists(), providerCurr);
        
        // Receives the provider's own ranges and tariff classes, so range keys are only resolved
        // within one provider.
        checkAddServiceNumberRanges(invalidConfigurations, nodeResolver, providerCurr.getAddServiceNumberRanges(), providerCurr.getTariffClasses());
        
        // Called with isNow set, so every configured tariff must exist in the active price list
        // and in each future one.
        checkTariffClasses(validPriceLists, true, invalidConfigurations, nodeResolver, providerCurr);
    }
    
  } // validate()
}
