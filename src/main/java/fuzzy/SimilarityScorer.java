package fuzzy;

/**
 * Common interface for any string-similarity scoring algorithm.
 */
public interface SimilarityScorer {
    /**
     * Calculates a fuzzy similarity-score between two strings.
     *
     * @param s1 String 1
     * @param s2 String 2
     * @return the integer score
     */
    int score(String s1, String s2);

}
