/*
 * Checks the document master data part of a configuration and reports each problem as an
 * InvalidConfigurationInfo of severity INFO, WARNING or ERROR. Each finding is added to a
 * collection the caller supplies, and the offending node is located through a NodeResolver. The
 * public validate method runs the section checks in a fixed order: envelope types, paper types,
 * document types, enclosure types, temporary enclosures, enclosure sets, transport containers.
 * Later checks look names up in lists checked earlier, through ValidationUtils and comparators
 * created once in the constructor.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.document.BaseFoldFactor;
import de.dorrevia.moms.mdo.configuration.model.document.BoxFillingDPAG;
import de.dorrevia.moms.mdo.configuration.model.document.BoxFillingPIN;
import de.dorrevia.moms.mdo.configuration.model.document.BoxType;
import de.dorrevia.moms.mdo.configuration.model.document.DocumentMasterData;
import de.dorrevia.moms.mdo.configuration.model.document.DocumentType;
import de.dorrevia.moms.mdo.configuration.model.document.Enclosure;
import de.dorrevia.moms.mdo.configuration.model.document.EnclosureSet;
import de.dorrevia.moms.mdo.configuration.model.document.EnclosureType;
import de.dorrevia.moms.mdo.configuration.model.document.EnvelopeNominee;
import de.dorrevia.moms.mdo.configuration.model.document.EnvelopeType;
import de.dorrevia.moms.mdo.configuration.model.document.PalletFillingDPAG;
import de.dorrevia.moms.mdo.configuration.model.document.PalletFillingPIN;
import de.dorrevia.moms.mdo.configuration.model.document.PalletType;
import de.dorrevia.moms.mdo.configuration.model.document.PaperType;
import de.dorrevia.moms.mdo.configuration.model.document.TariffClassAllocation;
import de.dorrevia.moms.mdo.configuration.model.document.TemporaryEnclosure;
import de.dorrevia.moms.mdo.configuration.model.document.TransportContainers;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.mdo.configuration.validator.utils.EnclosureTypeNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.EnvelopeTypeNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.FoldFactorNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.PaperTypeNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.TemporaryEnclosureComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.TemporaryEnclosureNameComparator;
import de.dorrevia.moms.mdo.configuration.validator.utils.ValidationUtils;
import de.dorrevia.moms.mdo.util.misc.UnitConv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Each call to validate only appends findings to the supplied collection and never clears it, so
 * the caller decides whether results of several runs are combined. All instance fields are set in
 * the constructor and are not reassigned afterwards.
 */
public class DocumentMasterDataValidator {

    /**
     * Receives every debug trace of the checks and the info line at the start of validate. It is
     * set to the given log, or to the named configuration log when none is given.
     */
    private final Log logger;
    /**
     * Used only to print the current time and the validity bounds in the debug output of the
     * temporary enclosure check; it has no effect on how dates are compared.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * Name comparators handed to ValidationUtils, so that lookups by name in the configured lists
     * are decided in one place; each is used by one or more checks below.
     */
    private EnclosureTypeNameComparator enclosureTypeNameComparator;
    private EnvelopeTypeNameComparator envelopeTypeNameComparator;
    private FoldFactorNameComparator foldFactorNameComparator;
    private PaperTypeNameComparator paperTypeNameComparator;
    /**
     * Matches temporary enclosures by alias name. It is used both to collect entries that share an
     * alias and to resolve enclosure names inside enclosure sets.
     */
    private TemporaryEnclosureNameComparator temporaryEnclosureNameComparator;
    /**
     * Compares whole temporary enclosure entries rather than names. The checks use it to find
     * repeated entries and to skip an entry when scanning its own alias group for overlaps.
     */
    private TemporaryEnclosureComparator temporaryEnclosureComparator;    

    /**
     * A null logger selects the named configuration log. Any exception while obtaining it is
     * rethrown as ConfigurationException with the original as cause, so construction either yields
     * a fully set up validator or fails.
     */
    public DocumentMasterDataValidator(Log logger) throws ConfigurationException {
        try {
            if (logger == null) {
                this.logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
            } else {
                this.logger = logger;
            }
        } catch (Exception e) {
            throw new ConfigurationException("Couldn't create logger: " + e.getMessage(), e);
        }

        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.enclosureTypeNameComparator = new EnclosureTypeNameComparator();
        this.envelopeTypeNameComparator = new EnvelopeTypeNameComparator();
        this.foldFactorNameComparator = new FoldFactorNameComparator();
        this.paperTypeNameComparator = new PaperTypeNameComparator();
        this.temporaryEnclosureNameComparator = new TemporaryEnclosureNameComparator();
        this.temporaryEnclosureComparator = new TemporaryEnclosureComparator();
    }

    /**
     * Answers whether the paper type named paperType declares a fold factor for the envelope type
     * named envelopeType. When the paper lookup yields null, for example because the name is not
     * among paperTypes, the result is false, and callers treat that like a missing fold factor.
     */
    private boolean checkPaperFoldFactor(String envelopeType, String paperType, List<PaperType> paperTypes) {
        PaperType paper = ValidationUtils.getObjectWithGivenName(paperTypes, paperType, paperTypeNameComparator);
        if (paper != null) {
            return ValidationUtils.containsObjectWithGivenName(paper.getPaperFoldFactor(), envelopeType,
                    foldFactorNameComparator);
        }
        return false;
    }

    /**
     * Tests whether a flat piece of a by b fits the envelope by comparing the longer piece side
     * with the longer envelope side and the shorter with the shorter, whichever of length and
     * width is longer. Example: envelope length 162, width 229 and piece a = 210, b = 148 take the
     * branch for a >= b with olength < owidth; 210 <= 229 and 148 <= 162 both hold, so the piece
     * fits. Equal sides count as fitting.
     */
    private boolean checkDimension(EnvelopeType envelopeType, long a, long b) {
        // Both envelope sides go through the same unit conversion that the callers apply to the
        // piece sizes, so the comparisons below are between like values.
        long olength = UnitConv.extractValueAndFormatWithMultiplier(envelopeType.getLength());
        long owidth = UnitConv.extractValueAndFormatWithMultiplier(envelopeType.getWidth());
        if (olength >= owidth) {
            if (a >= b) {
                // a and b are OK and could be interchanged if only long and short dimension are
                // checked
                return a <= olength && b <= owidth;
            } else {
                // a and b are OK and could be interchanged if only long and short dimension are
                // checked
                return b <= olength && a <= owidth;
            }
        } else {
            if (a >= b) {
                // a and b are OK and could be interchanged if only long and short dimension are
                // checked
                return a <= owidth && b <= olength;
            } else {
                // a and b are OK and could be interchanged if only long and short dimension are
                // checked
                return a <= olength && b <= owidth;
            }
        }

    }

    /**
     * Adds at most one finding per fold factor: an ERROR if the fold factor is unset, a WARNING if
     * its value is not 1, 2 or 3, or an ERROR if the folded piece is larger than the envelope.
     * typeName, which the callers pass as Enclosure or Paper, is appended to each message key so
     * that paper and enclosure get their own texts. a and b are the converted sizes of the piece.
     */
    private void checkDimension(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            EnvelopeType envelopeType, BaseFoldFactor foldFactor, String documentTypeName, String typeName, long a,
            long b) {
        boolean validDimension = false;
        if (foldFactor.getFoldFactor() == null) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("DocumentMasterDataValidator.missingFoldFactorValue4" + typeName,
                            documentTypeName, foldFactor.getEnvelopeType()),
                    resolver.resolveNode(foldFactor), "foldFactor", true));
            // Without a value there is nothing to fold by, so the dimension check is skipped for
            // this fold factor.
            return;
        }
        // The fold factor divides only the longer side. The shorter side is passed unchanged, and
        // the two-argument check puts the resulting sides in order itself.
        switch (foldFactor.getFoldFactor().intValue()) {
        case 1:
            // Unfolded: the piece is compared as it is, with the larger side passed first.
            if (a >= b) {
                validDimension = checkDimension(envelopeType, a, b);
            } else {
                // interchange dimension to bring a and b into the correct order
                validDimension = checkDimension(envelopeType, b, a);
            }
            break;
        case 2:
            if (a >= b) {
                // a / 2 is integer division on longs, so the remainder is dropped by the division
                // itself. Example: a = 297, b = 210 gives 148 and 210, and the inner check then
                // treats 210 as the long side.
                validDimension = checkDimension(envelopeType, Math.round(a / 2), b);
            } else {
                // interchange dimension to bring a and b into the correct order
                validDimension = checkDimension(envelopeType, Math.round(b / 2), a);
            }
            break;
        case 3:
            if (a >= b) {
                // Folding in three: a = 297, b = 210 gives 297 / 3 = 99, so a piece of 210 by 99
                // is tested against the envelope.
                validDimension = checkDimension(envelopeType, Math.round(a / 3), b);
            } else {
                // interchange dimension to bring a and b into the correct order
                validDimension = checkDimension(envelopeType, Math.round(b / 3), a);
            }
            break;
        // Any other value, such as 0 or 4, is not checked by this method. It is reported as a
        // WARNING, and no fit error is added.
        default:
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("DocumentMasterDataValidator.nonCheckedDimensions4" + typeName, documentTypeName,
                            envelopeType.getName()),
                    resolver.resolveNode(foldFactor), "foldFactor", true));
            return;
        }
        // Reached only for fold factors 1, 2 and 3. The message includes the fold factor value, so
        // the reader sees which folding was tested.
        if (!validDimension) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("DocumentMasterDataValidator.nonFittingEnvelope4" + typeName, documentTypeName,
                            envelopeType.getName(), foldFactor.getFoldFactor().intValue()),
                    resolver.resolveNode(foldFactor), "foldFactor", true));
        }

    }

    /**
     * For each document type this checks the default flag, the tariff class allocations, the paper
     * references and the envelope nominees, then reports once for the whole list which type is the
     * default. Each problem is attached to the node of the document type or of the nominee
     * concerned. It relies on documentMasterData.getDocumentTypes() being non-null, which validate
     * has ensured before calling.
     */
    protected void checkDocumentTypes(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, List<DocumentType> documentTypes, List<PaperType> paperTypes,
            List<EnvelopeType> envelopeTypes) {
        // Holds the first document type flagged useAsDefault. Later flagged types do not replace
        // it; each of them gets its own ERROR instead.
        DocumentType defaultDocumentType = null;
        logger.debug("\tValidate document types");
        for (DocumentType documentType : documentTypes) {
            logger.debug("\t\t" + documentType.getName());

            // is only one document type defined as default document type (useAsDefault)?
            if (documentType.isUseAsDefault()) {
                // Example: with types A, B and C all flagged, A becomes the default, and B and C
                // each receive a duplicate default error. The summary at the end still names A.
                if (defaultDocumentType != null) {
                    warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                            Messages.getString("DocumentMasterDataValidator.duplicateDefaultDocumentType"),
                            resolver.resolveNode(documentType), "useAsDefault", true));
                } else {
                    defaultDocumentType = documentType;
                }
            }
            // A null or empty allocation list is an ERROR; otherwise the per-provider duplicate
            // check runs on the list.
            List<TariffClassAllocation> tariffClassAllocations = documentType.getTariffClassAllocations();
            if (tariffClassAllocations == null || tariffClassAllocations.isEmpty()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingTariffClassAllocation",
                                documentType.getName()),
                        resolver.resolveNode(documentType)));
            } else {
                checkTariffClassAssignments(warnings, resolver, tariffClassAllocations, documentType);
            }

            String defaultPaper = documentType.getDefaultPaper();
            // Stays null when defaultPaper is empty, which turns off the address page checks here
            // and in the nominee loop below.
            String addressPagePaper = null;
            if (StringUtils.isEmpty(defaultPaper)) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "defaultPaper"),
                        resolver.resolveNode(documentType, "defaultPaper"), "defaultPaper", true));
            } else {
                if (!ValidationUtils.containsObjectWithGivenName(paperTypes, defaultPaper, paperTypeNameComparator)) {
                    warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                            Messages.getString("DocumentMasterDataValidator.unknownPaperType", documentType.getName(),
                                    defaultPaper),
                            resolver.resolveNode(documentType, "defaultPaper")));
                }

                addressPagePaper = documentType.getAddressPagePaper();
                // An address page paper equal to the default paper is not looked up again, because
                // that name was already checked just above.
                if (StringUtils.isNotEmpty(addressPagePaper) && !addressPagePaper.equals(defaultPaper) && !ValidationUtils
                        .containsObjectWithGivenName(paperTypes, addressPagePaper, paperTypeNameComparator)) {
                    warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                            Messages.getString("DocumentMasterDataValidator.unknownPaperType", documentType.getName(),
                                    addressPagePaper),
                            resolver.resolveNode(documentType, "addressPagePaper"), "addressPagePaper", true));
                }
            }

            // Every document type needs at least one envelope nominee; when there are none, the
            // per-nominee checks below are skipped.
            List<EnvelopeNominee> envelopeNominees = documentType.getEnvelopeNominee();
            if (envelopeNominees == null || envelopeNominees.isEmpty()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingEnvelopeNominee",
                                documentType.getName()),
                        resolver.resolveNode(documentType)));
            } else {
                // For each nominee three checks run independently, so one nominee can collect
                // several findings. An unknown envelope type is an ERROR, while a missing paper
                // fold factor for the default paper or the address page paper is only a WARNING.
                // The fold factor check also runs when defaultPaper was empty or unknown, so such
                // a document type can get these warnings for its nominees in addition to the paper
                // error above.
                for (EnvelopeNominee nominee : envelopeNominees) {
                    // the envelope type of each nominee must be a known envelope type
                    if (!ValidationUtils.containsObjectWithGivenName(envelopeTypes, nominee.getEnvelopeType(),
                            envelopeTypeNameComparator)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.unknownEnvelopeNominee",
                                        documentType.getName(), nominee.getEnvelopeType()),
                                resolver.resolveNode(nominee, true), "envelopeType", true));
                    }
                    // the paper must be defined by paper fold factor for envelope type allocated by
                    // envelope type selection
                    if (!checkPaperFoldFactor(nominee.getEnvelopeType(), defaultPaper, paperTypes)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                                Messages.getString("DocumentMasterDataValidator.missingPaperFoldFactor4EnvelopeNominee",
                                        nominee.getEnvelopeType(), documentType.getName(), defaultPaper),
                                resolver.resolveNode(nominee, true)));
                    }
                    // Applies only when an address page paper is set and differs from the default
                    // paper, the same condition used when it was looked up above.
                    if (StringUtils.isNotEmpty(addressPagePaper) && !addressPagePaper.equals(defaultPaper)
                            && !checkPaperFoldFactor(nominee.getEnvelopeType(), addressPagePaper, paperTypes)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                                Messages.getString("DocumentMasterDataValidator.missingPaperFoldFactor4EnvelopeNominee",
                                        nominee.getEnvelopeType(), documentType.getName(), addressPagePaper),
                                resolver.resolveNode(nominee, true)));
                    }
                }
            }
        }
        // Summary for the whole list: an INFO naming the default when there is one. Otherwise
        // forceUsageOfDefault decides whether the missing default is an ERROR or only a WARNING.
        if (defaultDocumentType != null) {
            warnings.add(
                    new InvalidConfigurationInfo(Severity.INFO,
                            Messages.getString("DocumentMasterDataValidator.useAsDefaultDocumentType",
                                    defaultDocumentType.getName()),
                            resolver.resolveNode(defaultDocumentType)));
        } else {
            if (documentMasterData.getDocumentTypes().isForceUsageOfDefault()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingDefaultDocumentType"),
                        resolver.resolveNode(documentMasterData.getDocumentTypes())));
            } else {
                warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                        Messages.getString("DocumentMasterDataValidator.warningMissingDefaultDocumentType"),
                        resolver.resolveNode(documentMasterData.getDocumentTypes())));
            }
        }
    }

    /**
     * For each enclosure type, every fold factor must reference a known envelope type, and the
     * enclosure folded by that factor must fit that envelope. The fold factor list is used without
     * a null check. An empty list is an ERROR that skips the rest of that enclosure type.
     */
    protected void checkEnclosureTypes(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            List<EnclosureType> enclosureTypes, List<EnvelopeType> envelopeTypes) {
        logger.debug("\tValidate enclosure types");
        for (EnclosureType enclosureType : enclosureTypes) {
            logger.debug("\t\t" + enclosureType.getName());
            List<? extends BaseFoldFactor> foldFactors = enclosureType.getEnclosureFoldFactor();
            if (foldFactors.isEmpty()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingEnclosureFoldFactor",
                                enclosureType.getName()),
                        resolver.resolveNode(enclosureType)));
                continue;
            }
            // The enclosure size is converted once per enclosure type and reused for each of its
            // fold factors.
            long l1 = UnitConv.extractValueAndFormatWithMultiplier(enclosureType.getLength());
            long l2 = UnitConv.extractValueAndFormatWithMultiplier(enclosureType.getWidth());
            for (BaseFoldFactor foldFactor : foldFactors) {
                // An unknown envelope type gives an ERROR, and the dimension check is skipped
                // because there is no envelope to measure against. In the known case the same name
                // is looked up again to get the envelope itself.
                if (!ValidationUtils.containsObjectWithGivenName(envelopeTypes, foldFactor.getEnvelopeType(),
                        envelopeTypeNameComparator)) {
                    warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                            Messages.getString("DocumentMasterDataValidator.unknownEnvelopeType4Enclosure",
                                    enclosureType.getName(), foldFactor.getEnvelopeType()),
                            resolver.resolveNode(foldFactor)));
                    continue;
                }
                checkDimension(warnings, resolver,
                        ValidationUtils.getObjectWithGivenName(envelopeTypes, foldFactor.getEnvelopeType(),
                                envelopeTypeNameComparator),
                        foldFactor, enclosureType.getName(), "Enclosure", l1, l2);
            }
        }
    }

    /**
     * Finds providers that occur in more than one tariff class allocation of the document type. It
     * reports an ERROR on the provider attribute of each of those allocations, listing all tariff
     * classes that provider has.
     */
    protected void checkTariffClassAssignments(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            List<TariffClassAllocation> tariffClassAllocations, DocumentType documentType) {
        logger.debug("\tValidate tariffclass assignments");
        // Groups allocations by provider in encounter order: each allocation starts a one-element
        // list, and the merge function appends later ones to the existing list. Example: (P1, T1),
        // (P2, T2), (P1, T3) gives P1 mapped to [T1, T3] and P2 mapped to [T2].
        Map<String, List<TariffClassAllocation>> providerDuplicates = tariffClassAllocations.stream()
                .collect(Collectors.toMap(TariffClassAllocation::getProvider,
                        tariffClassAllocation -> new ArrayList<>(Arrays.asList(tariffClassAllocation)),
                        (s, a) -> {
                            s.addAll(a);
                            return s;
                        }));

        // Keeps only groups with more than one entry and flattens them, so in the example both P1
        // allocations are reported and P2 is not. A provider that occurs n times gets n errors.
        List<TariffClassAllocation> duplicateProviders = providerDuplicates.values().stream()
                .filter(p -> p.size() > 1)
                .flatMap(p -> p.stream())
                .collect(Collectors.toList());

        // The message receives the joined tariff classes of the whole group, for example T1, T3,
        // so every duplicate shows the same list.
        duplicateProviders.forEach(tariffClassAllocation -> {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR, Messages
                    .getString("DocumentMasterDataValidator.duplicateProvidersPerDocTypesTCA", documentType.getName(),
                            tariffClassAllocation.getProvider(),
                            providerDuplicates.get(tariffClassAllocation.getProvider()).stream()
                                    .map(TariffClassAllocation::getTariffClass).collect(Collectors.joining(", ")),
                            documentType.getName()),
                    resolver.resolveNode(tariffClassAllocation, "provider")));
        });
    }

    /**
     * Checks each temporary enclosure's validity range and detects repeated entries and
     * overlapping ranges among entries with the same alias name. It also requires the physical
     * enclosure to name a configured enclosure type. The current time is taken once before the
     * loop, so all entries are judged against the same moment.
     */
    protected void checkTemporaryEnclosures(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            List<TemporaryEnclosure> temporaryEnclosures, List<EnclosureType> enclosureTypes) {
        logger.debug("\tValidate temporary enclosures");
        GregorianCalendar calendar = new GregorianCalendar();
        // Collects entries without validTo that were not already found as repeats; the
        // comparator-based lookups in both branches below search only this list.
        List<TemporaryEnclosure> processedTemporaryEnclosures = new ArrayList<>();
        for (TemporaryEnclosure temporaryEnclosure : temporaryEnclosures) {
            logger.debug("\t\t" + temporaryEnclosure.getAliasName());

            XMLGregorianCalendar validFrom = temporaryEnclosure.getValidFrom();
            // Without validFrom the range and duplicate checks are skipped, but the physical
            // enclosure is still checked at the end of the loop.
            if (validFrom == null) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "validFrom"),
                        resolver.resolveNode(temporaryEnclosure, "validFrom"), "validFrom", true));
            } else {
                XMLGregorianCalendar validTo = temporaryEnclosure.getValidTo();
                if (validTo != null) {
                    Date validFromDate = validFrom.toGregorianCalendar().getTime();
                    Date validToDate = validTo.toGregorianCalendar().getTime();

                    logger.debug("\t\t  current time: " + dateFormat.format(calendar.getTime()) + " valid from: "
                            + dateFormat.format(validFromDate) + " valid to: " + dateFormat.format(validToDate));

                    // The three range checks form one chain, so at most one of them reports. An
                    // expired range, whose validTo lies before now, is only a WARNING, and then
                    // the before and equal tests are not made. A range that ends in the past and
                    // also before its start therefore yields only the expiry warning.
                    if (validToDate.before(calendar.getTime())) {
                        warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                                Messages.getString("DocumentMasterDataValidator.invalidTimeRangeExpired",
                                        temporaryEnclosure.getAliasName(), validTo.toXMLFormat()),
                                resolver.resolveNode(temporaryEnclosure, "validTo")));
                    } else if (validToDate.before(validFromDate)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.invalidTimeRangeBefore",
                                        validTo.toXMLFormat(), validFrom.toXMLFormat()),
                                resolver.resolveNode(temporaryEnclosure, "validTo")));
                    } else if (validToDate.equals(validFromDate)) {
                        // Equal start and end leave an empty range, which is reported as an ERROR.
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.invalidTimeRangeEqual",
                                        validTo.toXMLFormat(), validFrom.toXMLFormat()),
                                resolver.resolveNode(temporaryEnclosure, "validTo")));
                    }
                    // Entries with a validTo are never added to processedTemporaryEnclosures. This
                    // lookup therefore compares the entry only with earlier open-ended entries
                    // that the comparator rates equal.
                    if (ValidationUtils.containsObject(processedTemporaryEnclosures, temporaryEnclosure,
                            temporaryEnclosureComparator)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.duplicateTemporaryEnclosureValidRange",
                                        temporaryEnclosure.getAliasName(), validFrom.toXMLFormat(),
                                        validTo.toXMLFormat()),
                                resolver.resolveNode(temporaryEnclosure)));
                    } else {
                        // check for each other allocation, if they don't overlap
                        List<TemporaryEnclosure> sameAliasName = ValidationUtils.getObjectsWithGivenName(
                                temporaryEnclosures, temporaryEnclosure.getAliasName(), temporaryEnclosureNameComparator);
                        // Overlap is checked only when the alias occurs more than once. For each
                        // other entry of the group only its start is tested, with strict
                        // comparisons. If this entry runs from day 1 to day 10, another starting
                        // on day 5 is reported on its own validFrom, while one starting on day 10
                        // or before day 1 is not. An other entry that has a validTo scans the
                        // group from its own range in its own turn of the outer loop.
                        if (sameAliasName.size() > 1) {
                            for (TemporaryEnclosure otherEnclosure : sameAliasName) {
                                // Skips entries without validFrom, this entry and any other entry
                                // that the comparator rates equal to it.
                                if (otherEnclosure.getValidFrom() != null && Objects.compare(temporaryEnclosure,
                                        otherEnclosure, temporaryEnclosureComparator) != 0) {
                                    Date otherValidFrom = otherEnclosure.getValidFrom().toGregorianCalendar().getTime();
                                    if (otherValidFrom.after(validFromDate) && otherValidFrom.before(validToDate)) {
                                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                                Messages.getString(
                                                        "DocumentMasterDataValidator.invalidTimeRangeOverlapping",
                                                        temporaryEnclosure.getAliasName(), validFrom.toXMLFormat(),
                                                        validTo.toXMLFormat(),
                                                        otherEnclosure.getValidFrom().toXMLFormat()),
                                                resolver.resolveNode(otherEnclosure, "validFrom")));

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // For open-ended entries only exact repeats are checked: the first entry the
                    // comparator rates equal is kept, and each later one is an ERROR and is not
                    // added.
                    if (ValidationUtils.containsObject(processedTemporaryEnclosures, temporaryEnclosure,
                            temporaryEnclosureComparator)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.duplicateTemporaryEnclosure",
                                        temporaryEnclosure.getAliasName(), validFrom.toXMLFormat()),
                                resolver.resolveNode(temporaryEnclosure)));
                    } else {
                        processedTemporaryEnclosures.add(temporaryEnclosure);
                    }
                }
            }
            // Runs for every entry, whatever the date checks found; the value must match an
            // enclosure type name.
            String physicalEnclosure = temporaryEnclosure.getPhysicalEnclosure();
            if (!ValidationUtils.containsObjectWithGivenName(enclosureTypes, physicalEnclosure,
                    enclosureTypeNameComparator)) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.unknownEnclosureType4TemporaryEnclosure",
                                temporaryEnclosure.getAliasName(), physicalEnclosure),
                        resolver.resolveNode(temporaryEnclosure), "physicalEnclosure", true));
            }
        }
    }

    /**
     * Checks every enclosure set on its own. Each enclosure must name a temporary enclosure alias
     * or an enclosure type, and no physical enclosure type may appear twice in the same set. An
     * empty set is an ERROR. documentMasterData is not used here.
     */
    protected void checkEnclosureSets(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, List<EnclosureSet> enclosureSets, List<EnclosureType> enclosureTypes,
            List<TemporaryEnclosure> temporaryEnclosures) {
        logger.debug("\tValidate enclosure sets");
        // Physical enclosure type names seen so far in the current set. Aliases are entered under
        // the physical enclosure they map to, so an alias and its real type collide.
        List<String> usedEnclosureTypes = new ArrayList<>();
        for (EnclosureSet enclosureSet : enclosureSets) {
            logger.debug("\t\t" + enclosureSet.getName());

            List<Enclosure> enclosures = enclosureSet.getEnclosure();
            if (enclosures.isEmpty()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingEnclosures", enclosureSet.getName()),
                        resolver.resolveNode(enclosureSet)));
            }
            for (Enclosure enclosure : enclosures) {
                String enclosureTypeName = enclosure.getEnclosureType();
                // Alias names are tried first, so a name that is both an alias and an enclosure
                // type is handled as an alias. Example: a set listing enclosure type X and then
                // alias Y, whose physical enclosure is X, reports Y with the alias duplicate
                // message. In the reverse order, X gets the plain duplicate message.
                if (ValidationUtils.containsObjectWithGivenName(temporaryEnclosures, enclosureTypeName,
                        temporaryEnclosureNameComparator)) {
                    TemporaryEnclosure ce = ValidationUtils.getObjectWithGivenName(temporaryEnclosures, enclosureTypeName,
                            temporaryEnclosureNameComparator);
                    if (usedEnclosureTypes.contains(ce.getPhysicalEnclosure())) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString("DocumentMasterDataValidator.duplicateEnclosureTypeWithAlias",
                                ce.getPhysicalEnclosure(), enclosureTypeName, enclosureSet.getName()),  resolver.resolveNode(enclosure)));
                    } else {
                        usedEnclosureTypes.add(ce.getPhysicalEnclosure());
                    }
                    // okay, found as temporary enclosure alias name => check that this real enclosure
                    // is not used in this set already
                    
                } else if (ValidationUtils.containsObjectWithGivenName(enclosureTypes, enclosureTypeName,
                        enclosureTypeNameComparator)) {
                    // found as real name => check that this real enclosure is not used in this set already
                    if (usedEnclosureTypes.contains(enclosureTypeName)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.duplicateEnclosureType",
                                        enclosureTypeName, enclosureSet.getName()),
                                resolver.resolveNode(enclosure)));
                    } else {
                        usedEnclosureTypes.add(enclosureTypeName);
                    }
                } else {
                    // A name found in neither list is an ERROR and is not recorded, so it cannot
                    // cause later duplicate reports.
                    warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                            Messages.getString("DocumentMasterDataValidator.unknownEnclosureType4EnclosureSet",
                                    enclosureSet.getName(), enclosureTypeName),
                            resolver.resolveNode(enclosure)));
                }
            }
            // clear old used enclosure types for next enclosure set
            usedEnclosureTypes.clear();
        }
    }

    /**
     * Requires each envelope type to define its weight either directly or through both grammage
     * and weight factor. Example: no weight, grammage set and weight factor unset gives an ERROR,
     * while a weight alone passes whatever the other two hold.
     */
    protected void checkEnvelopeTypes(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, List<EnvelopeType> envelopeTypes) {
        logger.debug("\tValidate envelope types");
        for (EnvelopeType envelopeType : envelopeTypes) {
            // The debug line shows each of the three inputs of the rule below as true when it is
            // missing.
            logger.debug("\t\t" + envelopeType.getName() + "|no weight set: "+StringUtils.isEmpty(envelopeType.getWeight())+", no grammage set: "+(envelopeType.getGrammage() == null)+", no weight factor set: "+(envelopeType.getWeightFactor() == null));
            // check that either weight or grammage and weight factor is set
            if (StringUtils.isEmpty(envelopeType.getWeight())
                    && (envelopeType.getGrammage() == null || envelopeType.getWeightFactor() == null)) {
                warnings.add(
                        new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString(
                                        "DocumentMasterDataValidator.missingEnvelopeWeightDefinition",
                                        envelopeType.getName()),
                                resolver.resolveNode(envelopeType), "weight", true));
            }
        }
    }

    /**
     * For each paper type, checks the fold factors against envelopes as the enclosure check does,
     * then applies two independent definition rules. Unlike enclosure types, an empty fold factor
     * list does not skip the rest: the thickness and weight rules still run.
     */
    protected void checkPaperTypes(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, List<PaperType> paperTypes, List<EnvelopeType> envelopeTypes) {
        logger.debug("\tValidate paper types");
        for (PaperType paperType : paperTypes) {
            logger.debug("\t\t" + paperType.getName());
            List<? extends BaseFoldFactor> foldFactors = paperType.getPaperFoldFactor();
            if (foldFactors.isEmpty()) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingPaperFoldFactor", paperType.getName()),
                        resolver.resolveNode(paperType)));
            } else {
                long l1 = UnitConv.extractValueAndFormatWithMultiplier(paperType.getLength());
                long l2 = UnitConv.extractValueAndFormatWithMultiplier(paperType.getWidth());
                // Each fold factor must reference a known envelope type. An unknown one gives an
                // ERROR and no dimension check; a known one is checked with the paper size
                // converted once above.
                for (BaseFoldFactor foldFactor : foldFactors) {
                    if (!ValidationUtils.containsObjectWithGivenName(envelopeTypes, foldFactor.getEnvelopeType(),
                            envelopeTypeNameComparator)) {
                        warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                                Messages.getString("DocumentMasterDataValidator.unknownEnvelopeType4Paper",
                                        paperType.getName(), foldFactor.getEnvelopeType()),
                                resolver.resolveNode(foldFactor), "envelopeType", true));
                        continue;
                    }
                    checkDimension(warnings, resolver,
                            ValidationUtils.getObjectWithGivenName(envelopeTypes, foldFactor.getEnvelopeType(),
                                    envelopeTypeNameComparator),
                            foldFactor, paperType.getName(), "Paper", l1, l2);
                }
            }
            // check that either thick or grammage and capacity is set
            if (StringUtils.isEmpty(paperType.getThick())
                    && (paperType.getGrammage() == null || paperType.getCapacity() == null)) {
                // Thickness needs either thick or both grammage and capacity, whereas the weight
                // rule below is met by grammage alone. A paper type with only grammage therefore
                // passes the weight rule but fails this one.
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingPaperThicknessDefinition",
                                paperType.getName()),
                        resolver.resolveNode(paperType), "thick", true));
            }
            // check that either weight or grammage is set
            if (StringUtils.isEmpty(paperType.getWeight()) && paperType.getGrammage() == null) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("DocumentMasterDataValidator.missingPaperWeightDefinition",
                                paperType.getName()),
                        resolver.resolveNode(paperType), "weight", true));
            }
        }
    }

    /**
     * Walks every box type and pallet type and hands each filling entry to the check for its kind.
     * The box type list, the pallet type list and the filling lists of a box type are iterated
     * without null checks; only the pallet fillings container may be absent.
     */
    protected void checkTransportContainers(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, TransportContainers transportContainers) {
        // handle box filling information
        for (BoxType boxType : transportContainers.getBoxTypes()) {
            for (BoxFillingDPAG boxTypeDPAG : boxType.getBoxFillingDPAG()) {
                checkBoxTypeDPAG(warnings, resolver, documentMasterData, boxTypeDPAG);
            }
            for (BoxFillingPIN boxTypePIN : boxType.getBoxFillingPIN()) {
                checkBoxTypePIN(warnings, resolver, documentMasterData, boxTypePIN);
            }
        }
        // handle pallet filling information
        for (PalletType palletType : transportContainers.getPalletTypes()) {
            // The pallet's stackable flag decides which maximum weight its fillings must define,
            // so it is passed into both pallet checks.
            boolean stackable = palletType.isStackable();
            // pallet filling information is optional in the configuration
            if (palletType.getPalletFillings() != null) {
                for (PalletFillingDPAG palletTypeDPAG : palletType.getPalletFillings().getPalletFillingDPAG()) {
                    checkPalletTypeDPAG(warnings, resolver, documentMasterData, palletTypeDPAG, stackable);
                }
                for (PalletFillingPIN palletTypePIN : palletType.getPalletFillings().getPalletFillingPIN()) {
                    checkPalletTypePIN(warnings, resolver, documentMasterData, palletTypePIN, stackable);
                }
            }
        }
    }

    /**
     * A missing tariff, maximum filling or maximum weight is an ERROR. A missing minimum filling
     * or minimum weight, or a zero half-full factor, is only a WARNING. Blank means null, empty or
     * whitespace only. For every finding here the last argument names the filling element, not the
     * attribute. documentMasterData is not used.
     */
    protected void checkBoxTypeDPAG(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, BoxFillingDPAG boxType) {
        // check/validate that DPAG box type fillings are valid (content of filled box)
        if (StringUtils.isBlank(boxType.getTariff())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "tariff"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
        if (StringUtils.isBlank(boxType.getMaxFilling())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "maxFilling"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
        if (StringUtils.isBlank(boxType.getMaxWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeight"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
        if (StringUtils.isBlank(boxType.getMinFilling())) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "minFilling"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
        if (StringUtils.isBlank(boxType.getMinWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "minWeight"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
        if (boxType.getHalfFullFactor() == 0) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "halfFullFactor"),
                    resolver.resolveNode(boxType), "BoxFillingDPAG", true));
        }
    }

    /**
     * Same rules and severities as the DPAG box filling check above, applied to PIN box fillings
     * and reported with BoxFillingPIN as the element name.
     */
    protected void checkBoxTypePIN(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, BoxFillingPIN boxType) {
        // check/validate that PIN box type fillings are valid (content of filled box)
        if (StringUtils.isBlank(boxType.getTariff())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "tariff"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
        if (StringUtils.isBlank(boxType.getMaxFilling())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "maxFilling"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
        if (StringUtils.isBlank(boxType.getMaxWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeight"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
        if (StringUtils.isBlank(boxType.getMinFilling())) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "minFilling"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
        if (StringUtils.isBlank(boxType.getMinWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "minWeight"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
        if (boxType.getHalfFullFactor() == 0) {
            warnings.add(new InvalidConfigurationInfo(Severity.WARNING,
                    Messages.getString("ConfigurationValidator.invalidValue", "halfFullFactor"),
                    resolver.resolveNode(boxType), "BoxFillingPIN", true));
        }
    }

    /**
     * Tariff and minimum weight are always required. Only one of the two maximum weights is
     * required: maxWeightStackable when the pallet type is stackable, maxWeight otherwise, and the
     * other is not looked at. All findings here are ERRORs, unlike the box checks, where minimum
     * values are only warnings.
     */
    protected void checkPalletTypeDPAG(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, PalletFillingDPAG palletType, boolean stackable) {
        // check/validate that DPAG pallet type fillings are valid (content of filled pallet)
        if (StringUtils.isBlank(palletType.getTariff())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "tariff"),
                    resolver.resolveNode(palletType), "PalletFillingDPAG", true));
        }
        if (stackable) {
            if (StringUtils.isBlank(palletType.getMaxWeightStackable())) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeightStackable"),
                        resolver.resolveNode(palletType), "PalletFillingDPAG", true));
            }
        } else {
            if (StringUtils.isBlank(palletType.getMaxWeight())) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeight"),
                        resolver.resolveNode(palletType), "PalletFillingDPAG", true));
            }
        }
        if (StringUtils.isBlank(palletType.getMinWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "minWeight"),
                    resolver.resolveNode(palletType), "PalletFillingDPAG", true));
        }
        // not checked here: halfFullFactor
    }

    /**
     * Same rules as the DPAG pallet filling check above, applied to PIN fillings and reported with
     * PalletFillingPIN as the element name.
     */
    protected void checkPalletTypePIN(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData, PalletFillingPIN palletType, boolean stackable) {
        // check/validate that PIN pallet type fillings are valid (content of filled pallet)
        if (StringUtils.isBlank(palletType.getTariff())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "tariff"),
                    resolver.resolveNode(palletType), "PalletFillingPIN", true));
        }
        if (stackable) {
            if (StringUtils.isBlank(palletType.getMaxWeightStackable())) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeightStackable"),
                        resolver.resolveNode(palletType), "PalletFillingPIN", true));
            }
        } else {
            if (StringUtils.isBlank(palletType.getMaxWeight())) {
                warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                        Messages.getString("ConfigurationValidator.requiredAttribute", "maxWeight"),
                        resolver.resolveNode(palletType), "PalletFillingPIN", true));
            }

        }
        if (StringUtils.isBlank(palletType.getMinWeight())) {
            warnings.add(new InvalidConfigurationInfo(Severity.ERROR,
                    Messages.getString("ConfigurationValidator.requiredAttribute", "minWeight"),
                    resolver.resolveNode(palletType), "PalletFillingPIN", true));
        }
        // not checked here: halfFullFactor
    }

    /**
     * Null-checks each section list just before its first use. A missing part throws
     * ConfigurationException, and findings that earlier sections already added to warnings remain
     * in the collection. An empty list throws nothing; an empty document type list still yields
     * the missing default finding.
     */
    public void validate(Collection<InvalidConfigurationInfo> warnings, NodeResolver resolver,
            DocumentMasterData documentMasterData) throws ConfigurationException {
        // Without the master data part nothing can be checked, so this is an exception rather than
        // a finding.
        if (documentMasterData == null) {
            throw new ConfigurationException("Invalid M/OMS DO configuration, missing part for 'DocumentMasterData'.");
        }
        logger.info("Validate document master data");
        List<EnvelopeType> envelopeTypes = documentMasterData.getEnvelopeTypes();
        if (envelopeTypes == null) {
            throw new ConfigurationException("EnvelopeTypes not configured");
        }
        // Envelope types are checked first because the paper, document and enclosure checks look
        // envelope names up in this list.
        checkEnvelopeTypes(warnings, resolver, documentMasterData, envelopeTypes);
        List<PaperType> paperTypes = documentMasterData.getPaperTypes();
        if (paperTypes == null) {
            throw new ConfigurationException("PaperTypes not configured");
        }
        checkPaperTypes(warnings, resolver, documentMasterData, paperTypes, envelopeTypes);
        // An absent document types container and an absent list inside it are both treated as not
        // configured.
        List<DocumentType> documentTypes = documentMasterData.getDocumentTypes() == null ? null
                : documentMasterData.getDocumentTypes().getDocumentType();
        if (documentTypes == null) {
            throw new ConfigurationException("DocumentTypes not configured");
        }
        checkDocumentTypes(warnings, resolver, documentMasterData, documentTypes, paperTypes, envelopeTypes);
        List<EnclosureType> enclosureTypes = documentMasterData.getEnclosureTypes();
        if (enclosureTypes == null) {
            throw new ConfigurationException("EnclosureTypes not configured");
        }
        // Enclosure types must be present before temporary enclosures and enclosure sets are
        // checked, since both resolve their names against them.
        checkEnclosureTypes(warnings, resolver, enclosureTypes, envelopeTypes);
        List<TemporaryEnclosure> temporaryEnclosures = documentMasterData.getTemporaryEnclosures();
        if (temporaryEnclosures == null) {
            throw new ConfigurationException("TemporaryEnclosures not configured");
        }
        checkTemporaryEnclosures(warnings, resolver, temporaryEnclosures, enclosureTypes);
        List<EnclosureSet> enclosureSets = documentMasterData.getEnclosureSets();
        if (enclosureSets == null) {
            throw new ConfigurationException("EnclosureSets not configured");
        }
        checkEnclosureSets(warnings, resolver, documentMasterData, enclosureSets, enclosureTypes, temporaryEnclosures);
        TransportContainers transportContainers = documentMasterData.getTransportContainers();
        if (transportContainers == null) {
            throw new ConfigurationException("TransportContainers not configured");
        }
        // Transport containers are checked last and use none of the lists above.
        checkTransportContainers(warnings, resolver, documentMasterData, transportContainers);
    }

}
