package de.dorrevia.mtext.tonic.migration.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

/**
 * Class to help accept input file patterns and directories.
 */
@SuppressFBWarnings("SECPTI")
public final class BatchHelper {

	private final String mInputPattern;
	private final String mOutputPattern;
	private final File mContext;

	/**
	 * Both are set by collectInputFiles; map() reads them for "**" groups and treats a null
	 * mGlobPattern as no groups.
	 */
	private GlobPattern mGlobPattern;
	private LinkedHashMap<File, Matcher> mMatchedFiles;

	public BatchHelper(String inputPattern, String outputPattern, File context) {
		mInputPattern = inputPattern;
		mOutputPattern = outputPattern;
		mContext = context;
	}

	/**
	 * Collects input files according to the pattern specified in the constructor.
	 *
	 * A search root is determined from the parts of input before the first wildcard is encountered or
	 * the filename if no wildcards are in the pattern. Then, a search according to the pattern is performed.
	 * Before evaluation, the pattern is concatenated with the file provided in the context.
	 *
	 * @return The file list that was found.
	 */
	public List<File> collectInputFiles() throws IOException {
		File inputPatternAsFile = new File(mInputPattern);
		inputPatternAsFile = applyContext(inputPatternAsFile);

		// Without a separator or "**" only the direct entries of the search root are walked, depth
		// 1.
		boolean recursive = mInputPattern.contains("/") || mInputPattern.contains("\\") || mInputPattern.contains("**");

		// determine search root
		File searchRoot = inputPatternAsFile;
		while (containsWildcards(searchRoot)) {
			searchRoot = searchRoot.getParentFile();
		}
		if(!searchRoot.exists()) {
			throw new IOException(String.format("Path '%s' does not exist.", searchRoot));
		}

		// The pattern includes the context, like the walked paths, which all start with the search
		// root.
		mGlobPattern = GlobPattern.compile(inputPatternAsFile.getPath());
		mMatchedFiles = new LinkedHashMap<File, Matcher>();
		try (Stream<Path> paths = Files.walk(searchRoot.toPath(), recursive ? Integer.MAX_VALUE : 1)) {
			paths.filter((p) -> Files.isRegularFile(p))
				.forEach((p) -> {
					Matcher matcher = mGlobPattern.mPattern.matcher(p.toString());
					if(matcher.matches()) {
						// The matcher is kept so map() can read the "**" groups of this file;
						// LinkedHashMap keeps the walk order.
						mMatchedFiles.put(p.toFile(), matcher);
					}
				});
		}
		return new ArrayList<File>(mMatchedFiles.keySet());
	}

	/**
	 * Determines an output filename based on the {@code in} input file and the output pattern,
	 * which were given in the constructor. The context is considered.
	 *
	 * @return The determined output file. This is an absolute file, if the context is absolute.
	 * @throws IllegalArgumentException If {@code in} is not correct.
	 */
	public File map(File in) {
		File outputPatternAsFile = new File(mOutputPattern);

		String pattern = outputPatternAsFile.getPath();

		boolean isContextApplied = false;

		// handle "**"
		if(mGlobPattern != null && mGlobPattern.mNumDoubleAsteriskGroups > 0) {
			Matcher matcher = mMatchedFiles.get(in);
			if(matcher == null) {
				throw new IllegalArgumentException(String.format("The file %s is not an input file previously collected in this BatchHelper.", in));
			}
			for (int i = 0; i < mGlobPattern.mNumDoubleAsteriskGroups; i++) {
				String groupName = GlobPattern.doubleAsteriskGroup(i);
				String groupContent;
				if(i == 0 && mOutputPattern.startsWith("**")) {
					// If the output pattern starts with "**", the input path up to the end of the group is used.
					isContextApplied = true;
					// This prefix already contains the context, so it is not applied again below.
					groupContent = in.getPath().substring(0, matcher.end(groupName));
				} else {
					groupContent = matcher.group(groupName);
				}
				// Each "**" in the output takes the next input group in order; quoteReplacement
				// keeps "$" and "\" in paths literal.
				pattern = pattern.replaceFirst("\\*\\*", Matcher.quoteReplacement(groupContent));
			}
		}

		File patternAsFile = new File(pattern);
		File dir = patternAsFile.getParentFile();
		File targetDir;
		// An output pattern without a directory puts the output next to the input file.
		if (dir == null) {
			targetDir = in.getParentFile();
		} else {
			targetDir = isContextApplied ? dir : applyContext(dir);
		}

		String namePattern = patternAsFile.getName();
		String currentName = in.getName();
		if(namePattern.matches("\\*\\.[^.]+")) {
			// replace the last extension, e.g., "*.xml" turns "test.txt" into "test.xml".
			currentName = MigrationFilenameUtils.removeLastExtension(currentName);
		} else if(namePattern.matches("[^.]+\\.\\*")) {
			// keep only the extension, e.g., "out.*" turns "test.xml" into "out.xml".
			currentName = FilenameUtils.getExtension(currentName);
		}
		// Other patterns get the whole input name for each "*", e.g. "copy_*" turns "a.txt" into
		// "copy_a.txt".
		String targetName = namePattern.replace("*", currentName);

		return new File(targetDir, targetName);
	}

	/**
	 * Checks if a pattern contains any wildcards (* or ?).
	 */
	private static boolean containsWildcards(File pattern) {
		String patternPath = pattern.getPath();
		if(!patternPath.contains("*") && !patternPath.contains("?")) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Resolves the given file against the context.
	 */
	private File applyContext(File fileWithoutContext) {
		// Relative paths are appended to the context by FilenameUtils.concat.
		return new File(FilenameUtils.concat(mContext.getPath(), fileWithoutContext.getPath()));
	}
}
