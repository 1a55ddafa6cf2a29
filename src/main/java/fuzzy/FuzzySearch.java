package fuzzy;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;
import ratios.PrimaryRatio;
import ratios.SecondaryRatio;
import scoring.FuzzyScorer;
import scoring.GroupedScorer;
import scoring.SimpleScorer;

import java.util.Collection;
import java.util.List;

/**
 * Entry points for fuzzy string matching.
 * <br>
 */
public class FuzzySearch {

    /**
     * Finds all possible matches found in a collection of choices, that have a similarity score equal
     * to {@code cutoff} or higher. The results are returned as a list of {@link BoundExtractedResult} objects.
     * <p>
     * This method scores matches using a {@link SimpleScorer}.
     *
     * @param query the string you're trying to find matches for
     * @param choices a collection of possible matches
     * @param labeler a function to label elements of type `T` before comparisons
     * @param cutoff the minimum score a choice must have to be returned
     *
     * @return a list of matched elements, and their similarity ratios.
     */
    public static <T> List<BoundExtractedResult<T>> findMatches(String query, Collection<T> choices,
                                                      Labeler<T> labeler,
                                                      int cutoff) {
        // A new matcher and SimpleScorer are built on every call. Choices scoring below cutoff are
        // dropped, and the rest are sorted by ThresholdMatcher.findMatches.
        return new ThresholdMatcher(cutoff).findMatches(query, choices, labeler, new SimpleScorer());
    }

    /**
     * Calculate a score of the similarity between two strings, using {@link PrimaryRatio}.
     *
     * @param s1 the first string in the matching process.
     * @param s2 the second string in the matching process.
     *
     * @return An integer score of the similarity ratio between the two input strings.
     */
    public static int scoreWithPrimaryRatio(String s1, String s2) {
        // A new ratio object is created per call, so nothing is shared between calls.
        return new PrimaryRatio().score(s1, s2);
    }

    /**
     * Calculate a score of the similarity between two strings, using {@link SecondaryRatio}.
     *
     * @param s1 the first string in the matching process.
     * @param s2 the second string in the matching process.
     *
     * @return An integer score of the similarity ratio between the two input strings.
     */
    public static int scoreWithSecondaryRatio(String s1, String s2) {
        // Matches scoreWithPrimaryRatio except for the ratio used, so scores from the two are not
        // interchangeable.
        return new SecondaryRatio().score(s1, s2);
    }

    /**
     * Scores two strings with {@link FuzzyScorer}, using {@link PrimaryRatio}.
     */
    public static int scoreFuzzyPrimary(String s1, String s2) {
        // The scorer is the same as in scoreFuzzySecondary. Only the ratio passed to it differs.
        return new FuzzyScorer().score(s1, s2, new PrimaryRatio());
    }

    /**
     * Scores two strings with {@link FuzzyScorer}, using {@link SecondaryRatio}.
     */
    public static int scoreFuzzySecondary(String s1, String s2) {
        // Uses the same FuzzyScorer path as scoreFuzzyPrimary, with SecondaryRatio in its place.
        return new FuzzyScorer().score(s1, s2, new SecondaryRatio());
    }

    /**
     * Calculate a score of the similarity between two strings
     * with {@link GroupedScorer}, using {@link PrimaryRatio}.
     *
     * @param s1 the first string in the matching process.
     * @param s2 the second string in the matching process.
     *
     * @return An integer score of the similarity ratio between the two input strings.
     */
    public static int scoreGroupedPrimary(String s1, String s2) {
        // A new GroupedScorer and PrimaryRatio are created on every call.
        return new GroupedScorer().score(s1, s2, new PrimaryRatio());
    }

    /**
     * Calculate a score of the similarity between two strings
     * with {@link GroupedScorer}, using {@link SecondaryRatio}.
     *
     * @param s1 the first string in the matching process.
     * @param s2 the second string in the matching process.
     *
     * @return An integer score of the similarity ratio between the two input strings.
     */
    public static int scoreGroupedSecondary(String s1, String s2) {
        // Differs from scoreGroupedPrimary only in the ratio given to GroupedScorer.
        return new GroupedScorer().score(s1, s2, new SecondaryRatio());
    }
}
