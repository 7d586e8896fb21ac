/*
 * Validates FOCA resources: fonts (0xD3A889), coded fonts (0xD3A88A) and code pages (0xD3A887).
 * Each validation method first builds the object the way the painting code would. An
 * AFPDataException from that build is logged as an error against the node, and that node gets no
 * further checks. Only after a successful build does a collector take a second pass over the same
 * structured fields, and the detailed checks run on what it gathered. Neither field is assigned in
 * this class, so both must be injected before any validation method runs.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.codepage.BuildCodePageSFHandler;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.BuildPaintCodedFontSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.font.CollectPaintFontSFHandler;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ValidateFOCA
{
@InjectAFPValidationContext
private AFPValidationContext mContext;

@InjectAFPHelper
private AFPPaintContextFactory mPaintContextFactory;

@AFPValidation
public void validateFont(@WithAFPNodes(0xD3A889) AFPObjectNode font) throws IOException
	{
	// A font that failed the paint build has already been reported, so the later checks are
	// skipped rather than piling errors on broken data.
	if (tryBuildFontForPaint(font))
		{
		FOCAFontCollector collector = new FOCAFontCollector();
		AFPProcessor afpProcessor = font.newAFPProcessor();
		afpProcessor.processAll(collector);
		checkCharacterGIDs(collector, font);

		// Validate indexes
		FOCAMetricsValidator focaMetricsValidator = new FOCAMetricsValidator(mContext);
		// Index checks need the orientation data the collector gathered alongside the indexes.
		focaMetricsValidator.checkFontIndexes(collector.mFontOrientation, collector.mFontIndexes, font);
		focaMetricsValidator.checkFontPatternsMap(collector.mFontPatternsMap, font);
		}
	}

private boolean tryBuildFontForPaint(AFPObjectNode font) throws IOException
	{
	try
		{
		CollectPaintFontSFHandler collectHandler = new CollectPaintFontSFHandler(false);
		AFPProcessor afpProcessor = font.newAFPProcessor();
		afpProcessor.processAll(collectHandler);
		// The returned value is unused; the call sits inside the try so an AFPDataException from
		// it is logged like one thrown during processing.
		collectHandler.getResult();
		return true;
		}
	catch (AFPDataException e)
		{
		mContext.logError(font, e.getMessage());
		return false;
		}
	}

private void checkCharacterGIDs(FOCAFontCollector collector, AFPNode contextNode)
	{
	// A font with no Font Name Map, or one without character GIDs, has nothing to check here.
	if (collector.mFontNameMap == null || collector.mFontNameMap.mCharacterGIDs == null)
		return;
	
	// The set's add returns false on a repeat, so every repeat after the first is reported; for
	// the GIDs A, B, A, A that gives two duplicate errors.
	Set<String> uniqueGIDs = new LinkedHashSet<>();
	for (String characterGID : collector.mFontNameMap.mCharacterGIDs)
		{
		CharacterGIDRegistry.CharacterGIDEntry entry = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID);
		// An unknown GID and one mapped to U+FFFD, the Unicode replacement character, both count
		// as invalid; a GID that is both invalid and repeated logs two errors.
		if (entry == null || entry.mUnicodeCodePoint == 0xfffd)
			mContext.logError(contextNode, "Unicode code point invalid character: '%s'", characterGID);
		if (!uniqueGIDs.add(characterGID))
			mContext.logError(contextNode, "Multiple entries with GID='%s' in Font Name Map", characterGID);
		}
	}

@AFPValidation
public void validateCodedFont(@WithAFPNodes(0xD3A88A) AFPObjectNode codedFont) throws IOException
	{
	if (tryBuildCodedFontForPaint(codedFont))
		{
		FOCACodedFontCollector collector = new FOCACodedFontCollector();
		AFPProcessor afpProcessor = codedFont.newAFPProcessor();
		afpProcessor.processAll(collector);
		}
	}

private boolean tryBuildCodedFontForPaint(AFPObjectNode codedFont) throws IOException
	{
	// Each coded font gets a fresh child paint context, whose resource context the builder needs.
	AFPPaintContext paintContext = mPaintContextFactory.newChildContext();
	try
		{
		AFPProcessor.StructuredFieldHandler handler = new BuildPaintCodedFontSFHandler(paintContext.mResourceContext);
		codedFont.newAFPProcessor().processAll(handler);
		return true;
		}
	catch (AFPDataException e)
		{
		mContext.logError(codedFont, e.getMessage());
		return false;
		}
	}

@AFPValidation
public void validateCodePage(@WithAFPNodes(0xD3A887) AFPObjectNode codePage) throws IOException
	{
	if (tryBuildCodePageForPaint(codePage))
		{
		FOCACodePageCollector collector = new FOCACodePageCollector();
		AFPProcessor afpProcessor = codePage.newAFPProcessor();
		afpProcessor.processAll(collector);
		checkCharacterCodePoint(collector.mCodePageIndexes, codePage);
		checkSpace(collector.mCodePageControl, collector.mCodePageIndexes, codePage);
		}
	}

private boolean tryBuildCodePageForPaint(AFPObjectNode codePage) throws IOException
	{
	try
		{
		AFPProcessor.StructuredFieldHandler handler = new BuildCodePageSFHandler();
		codePage.newAFPProcessor().processAll(handler);
		return true;
		}
	catch (AFPDataException e)
		{
		mContext.logError(codePage, e.getMessage());
		return false;
		}
	}

private void checkCharacterCodePoint(List<CodePageIndex> codePageIndexes, AFPNode contextNode)
	{
	// Uniqueness is checked across all Code Page Index fields together, not within each field
	// alone.
	Set<Integer> uniqueCodePoints = new LinkedHashSet<>();
	for (CodePageIndex codePageIndex : codePageIndexes)
		{
		for (CodePageIndex.CPIRepeatingGroup group : codePageIndex.mRepeatingGroups)
			{
			if (!uniqueCodePoints.add(group.mCharacterCodePoint))
				mContext.logError(contextNode, "Multiple entries with Code Point = '%s' in Code Page Index",
						group.mCharacterCodePoint);
			}
		}
	}

private void checkSpace(CodePageControl codePageControl, List<CodePageIndex> codePageIndexes, AFPNode contextNode)
	{
	// Only the first group with the space code point from the Code Page Control is used; repeats
	// are already reported by checkCharacterCodePoint.
	Optional<CodePageIndex.CPIRepeatingGroup> space = codePageIndexes.stream()
			.flatMap(cpi -> cpi.mRepeatingGroups.stream())
			.filter(group -> group.mCharacterCodePoint == codePageControl.mSpaceCharacterCodePoint)
			.findFirst();
	if (space.isPresent())
		{
		String characterGID = space.get().mCharacterGID;
		// A space with any GID other than SP010000 is only a warning, while a space code point
		// with no entry at all is an error.
		if (!characterGID.equals("SP010000"))
			mContext.logWarning(contextNode, "Space character defined in %s has unexpected GID = '%s'",
					AFPValidationUtils.typeAsString(0xD3A787), characterGID);
		}
	else
		mContext.logError(contextNode, "Space defined in %s not found (code point = '%s')",
				AFPValidationUtils.typeAsString(0xD3A787), codePageControl.mSpaceCharacterCodePoint);
	}

}
