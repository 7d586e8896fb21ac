/*
 * Converts the triplets and token names of structured fields between raw bytes, parsed objects and
 * rewritten field data, using a per-type manipulator chosen by type ID. Reading goes readRaw then
 * parse: the manipulator splits the field data into a base block and repeating groups of raw
 * triplets and names, and parse decodes each group with a TripletParser and the charset in force.
 * Writing goes makeRawTripletInfo then replaceWithRaw: parsed triplets are encoded back, CGCSGID
 * triplets are inserted so the charsets match what was parsed, and the manipulator splices the
 * result into a new structured field. While parsed, the long name of a Replace First GID Name
 * triplet is held as the first token name, and it is moved back into the triplet on writing.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPTripletContextException;
import de.dorrevia.mtext.afpbox.internal.common.StringUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletParser;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Static-only; the manipulator table is filled during class initialization, and addManipulator,
 * the only writer, is private and called only from the static block.
 */
public class SFTripletUtil
{
	/**
	 * Being false, NA behaves exactly like an explicit false for the manipulators; it only marks
	 * the table entries where the flag is given no value of its own.
	 */
	private static final boolean NA = false; // Not Applicable
	
	/**
	 * Keyed by structured field type ID. A type with no entry makes getManipulator return null, so
	 * readRaw returns empty info and replaceWithRaw copies the data unchanged.
	 */
	private static final Map<Integer, SFRawTripletManipulator> MANIPULATORS = new HashMap<Integer, SFRawTripletManipulator>();
	
	/**
	 * Each entry picks the layout variant its manipulator uses to find names, triplets and
	 * repeating groups in that type's data. Because addManipulator uses put, registering the same
	 * type ID twice keeps only the later entry.
	 */
	static
	{
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870827, -1, NA, 23));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871305, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871339, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871300, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871271, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871272, 0, NA, 10));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871309, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871291, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871355, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871308, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871327, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871277, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871250, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871303, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871269, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871279, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871199, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871259, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871302, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871310, 0, true, 10));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871321, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870738, -1, NA, 12));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871561, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871595, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871556, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871527, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871565, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871528, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871547, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871611, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871564, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871583, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871533, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871506, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871559, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871525, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871535, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871455, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871515, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871558, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871566, 0, NA));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871577, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13873831, -1, NA, 0));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13872076, 0, true, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13873091, 0, true, 27));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13873071, 0, true, 17));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13873112, 0, true, 16));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13872991, 0, true, 14));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13874320, 2, 3));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872107, 0, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872018, 0, 2));
		addManipulator(new SFRawTripletManipulator.TokenNamesFromRepeatingGroupsWithLengthField(13873546, 28, new int[]{4, 12, 20}));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872010, 0, 2));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870728, -1, NA, 13));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872067, 0, 2));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13869192, -1, NA, 4));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872059, 0, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872123, 0, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872077, 0, 2));
		addManipulator(new SFRawTripletManipulator.TokenNamesFromRepeatingGroupsWithLengthField(13873631, 12, new int[]{4}));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872008, 0, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872047, 0, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872088, 0, 2));
		addManipulator(new SFRawTripletManipulator.TokenNamesFromRepeatingGroupsWithLengthField(13873503, 12, new int[]{4}));
		addManipulator(new SFRawTripletManipulator.TokenNamesFromRepeatingGroupsWithConstantLength(13872106, 10, new int[]{0}));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870699, -1, NA, 0));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871016, -1, NA, 2));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13873800, -1, NA, 4));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870767, -1, NA, 15));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871023, -1, NA, 2));
		addManipulator(new SFRawTripletManipulator.RepeatingGroups(13872579, 0, 12));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13869200, -1, NA, 0));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871242, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871239, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871241, 0, NA, 8));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870986, -1, NA, 2));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13870983, 0, true));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871498, 0, NA));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871495, 0, NA));
		addManipulator(new SFRawTripletManipulator.TokenNameWithoutTriplets(13871497, 0, NA));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870985, -1, NA, 42));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13870729, -1, NA, 80));
		addManipulator(new SFRawTripletManipulator.SingleBlock(13871227, 0, NA, 8));
	}
	
	/**
	 * Private so the utility class cannot be instantiated.
	 */
	private SFTripletUtil()
	{
	}
	
	private static void addManipulator(SFRawTripletManipulator manipulator)
	{
		MANIPULATORS.put(Integer.valueOf(manipulator.mTypeID), manipulator);
	}
	
	/**
	 * Parses with tripletParserFlags 0.
	 */
	public static ParsedTripletInfo readAndParse(StructuredFieldAccessor accessor) throws IOException
	{
		return readAndParse(accessor, 0);
	}
	
	/**
	 * Reads the accessor's current field and then parses it with the accessor's triplet context;
	 * parse builds its own TripletContext from that context before parsing.
	 */
	public static ParsedTripletInfo readAndParse(StructuredFieldAccessor accessor, int tripletParserFlags) throws IOException
	{
		RawTripletInfo rawTripletInfo = readRaw(accessor);
		return parse(rawTripletInfo, accessor.getTripletContext(), tripletParserFlags);
	}
	
	/**
	 * <p>
	 * The base block is parsed with a copy of the given triplet context; each
	 * repeating group is then parsed with its own copy of the context as left
	 * by the base block.
	 * </p>
	 * <p>
	 * "Replace First GID Name" and charset triplets are handled separately, so
	 * there is no need for additional logic. However, the forbidden FQN triplet
	 * "Replace Second GID Name", is not explicitly rejected.
	 * </p>
	 */
	public static ParsedTripletInfo parse(RawTripletInfo rawTripletInfo, TripletContext tripletContext) throws AFPException
	{
		return parse(rawTripletInfo, tripletContext, 0);
	}
	
	/** See {@link #parse(RawTripletInfo, TripletContext)} */
	public static ParsedTripletInfo parse(RawTripletInfo rawTripletInfo, TripletContext tripletContext, int tripletParserFlags) throws AFPException
	{
		// The parser is given a new context object rather than the caller's, and that object
		// carries the structured field's type ID.
		tripletContext = new TripletContext(tripletContext);
		tripletContext.mTypeID = rawTripletInfo.mSFTypeID;
		// Must run before the loop, because every repeating group copies tripletContext only after
		// the base block has been parsed with it.
		ParsedRepeatingGroupInfo parsedBaseInfo = parseRepeatingGroup(rawTripletInfo, tripletContext, tripletParserFlags);
		
		List<ParsedRepeatingGroupInfo> parsedRepeatingGroupInfos = new ArrayList<ParsedRepeatingGroupInfo>();
		for (RawRepeatingGroupInfo rawRepeatingGroupInfo : rawTripletInfo.mRepeatingGroups)
		{
			parsedRepeatingGroupInfos.add(parseRepeatingGroup(rawRepeatingGroupInfo, new TripletContext(tripletContext), tripletParserFlags));
		}
		// Only the base block fills the top-level slots of the result; the repeating groups follow
		// as a list in their original order.
		return new ParsedTripletInfo(rawTripletInfo.mSFTypeID, parsedBaseInfo.mTokenNameCharset, parsedBaseInfo.mInitialTripletContext,
				parsedBaseInfo.mTokenNames, parsedBaseInfo.mTriplets, parsedRepeatingGroupInfos);
	}
	
	/** Called only by {@link #parse(RawTripletInfo, TripletContext, int)} */
	private static ParsedRepeatingGroupInfo parseRepeatingGroup(RawRepeatingGroupInfo rawRepeatingGroupInfo, TripletContext tripletContext, int tripletParserFlags) throws AFPException
	{
		// Snapshot taken before parsing; when writing, makeRawRepeatingGroup treats its charset as
		// the one the group is expected to start with.
		TripletContext initialTripletContext = new TripletContext(tripletContext);
		// Token names default to the charset in force before the group's triplets are parsed.
		Charset tokenNameCharset = tripletContext.mCharset;
		TripletParser tripletParser = new TripletParser(tripletContext, tripletParserFlags);
		List<AbstractParsedTriplet> parsedTriplets = tripletParser.parseAll(rawRepeatingGroupInfo.mTriplets);
		
		boolean cgcsgidFound = false;
		String firstTokenNameReplacement = null;
		for (AbstractParsedTriplet parsedTriplet : parsedTriplets)
		{
			// Only the first CGCSGID triplet of the group sets the name charset; later CGCSGID
			// triplets stay in the parsed list but do not affect the names.
			if (!cgcsgidFound && parsedTriplet instanceof CGCSGIDTriplet)
			{
				cgcsgidFound = true;
				tokenNameCharset = ((CGCSGIDTriplet) parsedTriplet).mCharset;
			}
			else if (parsedTriplet instanceof FQNTriplet)
			{
				FQNTriplet fqnTriplet = (FQNTriplet) parsedTriplet;
				if (fqnTriplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME)
				{
					if (firstTokenNameReplacement != null)
						throw new AFPDataException("Illegal use of Replace First GID Name: Used more than once.");
					// The long name is taken out of the triplet, and the triplet keeps a
					// placeholder, so while the field is in parsed form the name lives in one
					// place only, the first token name; correctReplaceFirstGIDNameIfPresent
					// reverses this on writing.
					firstTokenNameReplacement = fqnTriplet.mValue.getName();
					fqnTriplet.mValue = FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME;
				}
			}
		}
		List<String> parsedTokenNames = new ArrayList<String>();
		for (byte[] rawTokenName : rawRepeatingGroupInfo.mTokenNames)
		{
			// Every raw name is decoded with the single charset chosen above, wherever the CGCSGID
			// triplet sat in the list, and the result is passed through StringUtil.removePadding.
			parsedTokenNames.add(StringUtil.removePadding(new String(rawTokenName, tokenNameCharset)));
		}
		// Example: raw names "ABC" and "DEF" with a long name "ABCLONGNAME" yield ["ABCLONGNAME",
		// "DEF"]; with no raw names the list becomes ["ABCLONGNAME"].
		if (firstTokenNameReplacement != null)
		{
			// The first token name is always replaced by the long name, or added if there is none.
			if (parsedTokenNames.isEmpty())
				parsedTokenNames.add(firstTokenNameReplacement);
			else
				parsedTokenNames.set(0, firstTokenNameReplacement);
		}
		return new ParsedRepeatingGroupInfo(tokenNameCharset, initialTripletContext, parsedTokenNames, parsedTriplets);
	}
	
	/**
	 * Reads triplets and token names from the accessed structured field. The
	 * triplets are split into repeating groups. If there is no suitable
	 * manipulator for the structured field type in question, no triplets and
	 * token names are returned.
	 * 
	 * @throws IllegalStateException
	 *             Structured field is {@code null}.
	 */
	public static RawTripletInfo readRaw(StructuredFieldAccessor accessor) throws IOException
	{
		StructuredField structuredField = accessor.current();
		if (structuredField == null)
			throw new IllegalStateException("Attempt to read null structured field triplets.");
		
		int typeID = structuredField.mTypeID;
		InputStream dataIn = accessor.getSegmentedDataAsStream();
		// The lookup takes the accessor's context because one type's layout is built from a
		// repeating group length stored there, and the lookup throws if that length is missing.
		SFRawTripletManipulator manipulator = getManipulator(typeID, accessor.getTripletContext());
		if (manipulator != null)
			return manipulator.read(dataIn);
		// An unsupported type yields info holding only its type ID and empty lists, so parse then
		// returns no names, triplets or groups for it.
		return new RawTripletInfo(typeID, Collections.<byte[]> emptyList(), Collections.<RawTriplet> emptyList(), Collections.<RawRepeatingGroupInfo> emptyList());
	}
	
	/**
	 * <p>
	 * Creates a replacement structured field based on the parsed triplets and
	 * names, copying error flags and other extended data from the original
	 * structured field.
	 * </p>
	 * <p>
	 * Structured fields not suited for triplet manipulation are returned with
	 * the raw data unmodified.
	 * </p>
	 * 
	 * @throws IllegalArgumentException
	 *             Structured field is {@code null}.
	 */
	public static StructuredField replaceWithParsed(StructuredFieldAccessor accessor, ParsedTripletInfo info, TripletContext newTripletContext) throws IOException
	{
		final ParsedTripletInfo infoClone = new ParsedTripletInfo(info.mSFTypeID, info.mTokenNameCharset, info.mInitialTripletContext, info.mTokenNames, info.mTriplets,
				info.mRepeatingGroups);
		// makeRawTripletInfo encodes the base block against newTripletContext itself, so that
		// object is advanced by the base block's triplets when this call returns.
		final RawTripletInfo rawTripletInfo = makeRawTripletInfo(infoClone, newTripletContext);
		return replaceWithRaw(accessor, rawTripletInfo);
	}
	
	/**
	 * To support round-trip processing, the triplet context passed into this
	 * method must match the context used when parsing, so that charset
	 * adjustments will match the original token names.
	 * 
	 * <p>
	 * {@link TripletContext#mCharset} of the initial triplet context refers to
	 * the raw triplet data.
	 * </p>
	 */
	public static RawTripletInfo makeRawTripletInfo(ParsedTripletInfo parsedTripletInfo, TripletContext tripletContext) throws AFPException
	{	
		// Type code 0xA8: Begin structured field
		final boolean isBeginStructuredField = (SFTypeIDs.getTypeCode(parsedTripletInfo.mSFTypeID) == 0xA8);
		// Only the base block of a begin field is marked as needing charset adjustment; repeating
		// groups always pass false. The base block works on tripletContext directly, so each group
		// copies the state left after the base block was encoded, as parse did when reading.
		RawRepeatingGroupInfo rawBaseInfo = makeRawRepeatingGroup(parsedTripletInfo.mSFTypeID, parsedTripletInfo, tripletContext, isBeginStructuredField);
		List<RawRepeatingGroupInfo> rawRepeatingGroupInfos = new ArrayList<RawRepeatingGroupInfo>();
		for (ParsedRepeatingGroupInfo parsedRepeatingGroupInfo : parsedTripletInfo.mRepeatingGroups)
		{
			rawRepeatingGroupInfos.add(makeRawRepeatingGroup(parsedTripletInfo.mSFTypeID, parsedRepeatingGroupInfo, new TripletContext(tripletContext), false));
		}
		return new RawTripletInfo(parsedTripletInfo.mSFTypeID, rawBaseInfo.mTokenNames, rawBaseInfo.mTriplets, rawRepeatingGroupInfos);
	}
	
	/** Called only by {@link #makeRawTripletInfo(ParsedTripletInfo, TripletContext)} */
	private static RawRepeatingGroupInfo makeRawRepeatingGroup(int sfTypeID, ParsedRepeatingGroupInfo parsedRepeatingGroupInfo, TripletContext tripletContext,
			boolean isCharsetAdjustmentRequired) throws AFPException
	{
		// The charset state the group was parsed with; makeRawTriplets switches to it first so the
		// encoded triplets decode the same way again.
		final TripletContext expectedInitialTripletContext = parsedRepeatingGroupInfo.mInitialTripletContext;
		
		// Working copies, so the placeholder substitution and name truncation below change neither
		// list held by the parsed info.
		List<AbstractParsedTriplet> triplets = new ArrayList<AbstractParsedTriplet>(parsedRepeatingGroupInfo.mTriplets);				
		List<String> tokenNames =  new ArrayList<String>(parsedRepeatingGroupInfo.mTokenNames);
		// Must run before encoding: it puts the long name back into the triplet and cuts the first
		// token name down to 8 bytes' worth.
		correctReplaceFirstGIDNameIfPresent(tokenNames, triplets, parsedRepeatingGroupInfo.mTokenNameCharset);
		
		// Copied before makeRawTriplets advances tripletContext: the token name charset check
		// needs the state at the start of the group, while makeRawTokenNames gets the advanced
		// context as its final context.
		TripletContext initialTripletContext = new TripletContext(tripletContext);
		List<RawTriplet> rawTriplets = makeRawTriplets(triplets, tripletContext, parsedRepeatingGroupInfo.mTokenNameCharset, expectedInitialTripletContext,
				isCharsetAdjustmentRequired);
		List<byte[]> rawTokenNames = makeRawTokenNames(sfTypeID, tokenNames, parsedRepeatingGroupInfo.mTokenNameCharset, initialTripletContext, tripletContext, rawTriplets,
				isCharsetAdjustmentRequired);
		return new RawRepeatingGroupInfo(rawTokenNames, rawTriplets);
	}
	
	/**
	 * If there is a {@link FQNTriplet.FQNValue#PLACEHOLDER_REPLACE_FIRST_GID_NAME},
	 * replace the placeholder by the first token name and truncate that name
	 * to 8 bytes; without a first name the triplet is removed.
	 */
	private static void correctReplaceFirstGIDNameIfPresent(List<String> tokenNames, List<AbstractParsedTriplet> triplets, Charset tokenNameCharset)
			throws AFPDataException
	{
		// The loop stops at the first Replace First GID Name triplet, whatever its value, and
		// moves past every other triplet.
		for (ListIterator<AbstractParsedTriplet> it = triplets.listIterator(); it.hasNext();)
		{
			// Find the first (and only allowed) occurrence.
			final AbstractParsedTriplet triplet = it.next();
			if (triplet instanceof FQNTriplet)
			{
				FQNTriplet fqnTriplet = (FQNTriplet) triplet;
				if (fqnTriplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME)
				{
					// A value other than the placeholder is written as it is, and the token names
					// are left untouched.
					if (fqnTriplet.mValue != FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME)
						return;
					// A placeholder with no token names at all cannot be resolved, so the data is
					// rejected.
					if (tokenNames.isEmpty())
						throw new AFPDataException("Illegal use of Replace First GID Name: No token name found.");
									
					final String firstTokenName = tokenNames.get(0);			
					if (firstTokenName == null || firstTokenName.isEmpty())
					{
						// No name to substitute, so the triplet is removed.
						it.remove();
						return;
					}
					
					// A new triplet built from the old one replaces it in the working list, so
					// setting mValue below leaves the object in the parsed info unchanged.
					fqnTriplet = new FQNTriplet(fqnTriplet);
					it.set(fqnTriplet);
					fqnTriplet.mValue = FQNTriplet.FQNValue.newCharacterString(firstTokenName);
					byte[] rawFirstTokenName = firstTokenName.getBytes(tokenNameCharset);
					// Arrays.copyOf both truncates and pads: a 12-byte name keeps its first 8
					// bytes, a 3-byte name gets 5 zero bytes appended, and the result is decoded
					// back into a String for the name list.
					rawFirstTokenName = Arrays.copyOf(rawFirstTokenName, 8);
					tokenNames.set(0, new String(rawFirstTokenName, tokenNameCharset));
					break;
				}
			}
		}
	}

	/** Called only by {@link #makeRawRepeatingGroup(int, ParsedRepeatingGroupInfo, TripletContext, boolean)} */
	private static List<RawTriplet> makeRawTriplets(List<AbstractParsedTriplet> parsedTriplets, TripletContext tripletContext, Charset expectedTokenNameCharset,
			TripletContext expectedInitialTripletContext, boolean isCharsetAdjustmentRequired) throws AFPException
	{
		final List<RawTriplet> rawTriplets = new ArrayList<RawTriplet>();
		
		final boolean hasNoTriplets = parsedTriplets.isEmpty();
		// Only the first position counts: a CGCSGID triplet there sets the charset itself, so no
		// extra switch is needed.
		final boolean isFirstGCGSGID = (!hasNoTriplets && parsedTriplets.get(0) instanceof CGCSGIDTriplet);
			
		// Unless the first triplet already is a CGCSGID triplet, prepend one to switch to the expected initial charset.
		if (expectedInitialTripletContext.mCharset != tripletContext.mCharset 
				&& !isFirstGCGSGID
				&& (isCharsetAdjustmentRequired || !hasNoTriplets))
		{
			// With no triplets the switch is added only when isCharsetAdjustmentRequired is set,
			// so an empty repeating group stays empty. Example: a group parsed starting in charset
			// A but written under a context in charset B gets a CGCSGID for A in front, and that
			// triplet is applied to the context before the rest are encoded.
			final CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(expectedInitialTripletContext.mCharset);
			rawTriplets.add(cgcsgidTriplet.toRawTriplet(tripletContext));
			cgcsgidTriplet.applyToTripletContext(tripletContext);
		}
		for (AbstractParsedTriplet parsedTriplet : parsedTriplets)
		{
			// Each triplet is encoded with the context left by the triplets before it and only
			// then applied to it; swapping the two calls would encode a triplet under its own
			// effect.
			rawTriplets.add(parsedTriplet.toRawTriplet(tripletContext));
			parsedTriplet.applyToTripletContext(tripletContext);
		}
		return rawTriplets;
	}
	
	/** Called only by {@link #makeRawRepeatingGroup(int, ParsedRepeatingGroupInfo, TripletContext, boolean)} */
	private static List<byte[]> makeRawTokenNames(int sfTypeID, List<String> tokenNames, Charset tokenNameCharset,
			TripletContext initialTripletContext, TripletContext finalTripletContext, List<RawTriplet> inOutRawTriplets, boolean isCharsetAdjustmentRequired)
			throws AFPException
	{
		// With no names, no FQN or CGCSGID triplets are added here either.
		if (tokenNames.isEmpty())
			return Collections.emptyList();
		
		final List<byte[]> rawTokenNames = new ArrayList<byte[]>();
		boolean isFirst = true;		
		for (String parsedTokenName : tokenNames)
		{
			// A null name stays null in the result list and is never checked for length.
			byte[] rawTokenName = (parsedTokenName != null) ? parsedTokenName.getBytes(tokenNameCharset) : null;
			if (rawTokenName != null && rawTokenName.length > 8)
			{
				// Only the first name can be carried by Replace First GID Name; later names are
				// kept at their full encoded length.
				if (isFirst)
				{
					// Require FQN triplet due to long name in first repeating group.
					final FQNTriplet longNameTriplet = new FQNTriplet(FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME, FQNTriplet.FQNValue.newCharacterString(parsedTokenName));
					// The long name is encoded in the name charset, so when the triplets end in
					// another charset, a switch to the name charset is appended before the FQN
					// triplet and a switch back after it. Example: names in A and triplets ending
					// in B append CGCSGID(A), FQN, CGCSGID(B).
					if (tokenNameCharset != finalTripletContext.mCharset)
					{
						final CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(tokenNameCharset);
						inOutRawTriplets.add(cgcsgidTriplet.toRawTriplet(finalTripletContext));
					}
					inOutRawTriplets.add(longNameTriplet.toRawTriplet(new TripletContext(sfTypeID, tokenNameCharset)));
					if (tokenNameCharset != finalTripletContext.mCharset)
					{
						final CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(finalTripletContext.mCharset);
						inOutRawTriplets.add(cgcsgidTriplet.toRawTriplet(finalTripletContext));
					}
					
					// The raw name keeps only its first 8 bytes; the full name is now held by the
					// FQN triplet.
					rawTokenName = Arrays.copyOf(rawTokenName, 8);
				}
			}
			rawTokenNames.add(rawTokenName);
			isFirst = false;			
		}
		
		// Checks which charset a reader would decode the names with, given the triplet list as now
		// built, including any triplets added above.
		final Charset actualTokenNameCharset = determineTokenNameCharsetRaw(inOutRawTriplets, initialTripletContext);
		if (actualTokenNameCharset != tokenNameCharset)
		{
			final boolean hasNoTriplets = inOutRawTriplets.isEmpty();
			final boolean doesCGCSGIDFollow = (!hasNoTriplets && inOutRawTriplets.get(0).mTripletID == 1);

			final CGCSGIDTriplet cgcsgidTriplet1 = new CGCSGIDTriplet(tokenNameCharset);
			// The CGCSGID for the name charset goes to the front so it becomes the first one. If
			// the list already began with a CGCSGID, that one now follows it and sets the triplet
			// charset itself; otherwise a second CGCSGID restores the starting charset, except
			// when there are no triplets and no adjustment is required. Example: names in A, start
			// in B, triplets [X] give [CGCSGID(A), CGCSGID(B), X].
			inOutRawTriplets.add(0, cgcsgidTriplet1.toRawTriplet(initialTripletContext));
			if (!doesCGCSGIDFollow && (isCharsetAdjustmentRequired || !hasNoTriplets))
			{
				final CGCSGIDTriplet cgcsgidTriplet2 = new CGCSGIDTriplet(initialTripletContext.mCharset);
				inOutRawTriplets.add(1, cgcsgidTriplet2.toRawTriplet(initialTripletContext));
			}
		}
		
		return rawTokenNames;
	}

	/**
	 * Public form for a whole group: the charset its raw token names are decoded with, given the
	 * context at the start of the group.
	 */
	public static Charset determineTokenNameCharsetRaw(RawRepeatingGroupInfo rawRepeatingGroupInfo, TripletContext tripletContext) throws AFPException
	{
		return determineTokenNameCharsetRaw(rawRepeatingGroupInfo.mTriplets, tripletContext);
	}
	
	// The charset of the first CGCSGID triplet, otherwise the charset of the context.
	private static Charset determineTokenNameCharsetRaw(List<RawTriplet> rawTriplets, TripletContext tripletContext) throws AFPException
	{
		for (RawTriplet rawTriplet : rawTriplets)
		{
			if (rawTriplet.mTripletID == 1) // CGCSGID
			{
				final CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(rawTriplet);
				return cgcsgidTriplet.mCharset;
			}
		}
		return tripletContext.mCharset;
	}
	
	/**
	 * Creates a replacement structured field based on the raw triplets and
	 * names, copying error flags and other extended data from the original
	 * structured field.
	 * 
	 * <p>
	 * As the triplet and repeating group count have to be known to substitute
	 * them, the arguments must be according to the same structure as in
	 * {@link RawTripletInfo}.
	 * </p>
	 * 
	 * <p>
	 * Structured fields not suited for triplet manipulation are returned with
	 * the raw data unmodified.
	 * </p>
	 * 
	 * @throws IllegalArgumentException
	 *             Structured field is {@code null}.
	 */
	public static StructuredField replaceWithRaw(StructuredFieldAccessor accessor, RawTripletInfo info) throws IOException
	{
		final StructuredField structuredField = accessor.current();
		if (structuredField == null)
			throw new IllegalArgumentException("Attempt to process null structured field triplets.");
		
		final int typeID = structuredField.mTypeID;
		final InputStream dataIn = accessor.getSegmentedDataAsStream();
		final TripletContext tripletContext = accessor.getTripletContext();
		// Sets the field's type ID on the context object the accessor returns, before the
		// manipulator is looked up and used with it.
		tripletContext.mTypeID = typeID;

		final SFRawTripletManipulator manipulator = getManipulator(typeID, tripletContext);

		final byte[] newData;
		if (manipulator != null)
		{
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The manipulator reads the original data from dataIn and writes the data with info
			// substituted into baos.
			manipulator.replace(dataIn, baos, info, tripletContext);
			newData = baos.toByteArray();
		}
		else
			newData = StreamUtil.readAll(dataIn);
		// Clear the segmented-data and padding indicators of the original flag byte.
		return new StructuredField(typeID, structuredField.mFlagByte & (~0x20 & ~0x08),
				structuredField.mExtData, newData);
	}
	
	private static SFRawTripletManipulator getManipulator(int typeID, TripletContext tripletContext) throws AFPException
	{
		// Coded Font Index: the repeating group length comes from the Coded Font Control.
		if (typeID == 13864074)
		{
			// Read at lookup time, so for this type the context must already hold the length; a
			// new manipulator is built on each call instead of being kept in the table.
			final Integer repeatingGroupLength = tripletContext.mCFIRepeatingGroupLength;
			if (repeatingGroupLength == null)
				throw new AFPTripletContextException("Missing mandatory Coded Font Control.");
			return new SFRawTripletManipulator.TokenNamesFromRepeatingGroupsWithConstantLength(typeID, repeatingGroupLength, new int[] { 0, 8 });
		}
		// Returns null for a type with no entry.
		return MANIPULATORS.get(typeID);
	}
}
