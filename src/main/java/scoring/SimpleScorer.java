package scoring;

import fuzzy.SimilarityScorer;

import me.xdrop.fuzzywuzzy.algorithms.WeightedRatio;

/**
 * The default scorer of the matchers: fuzzywuzzy's weighted ratio, the best of the simple,
 * partial and token ratios, weighted by the length difference of the two strings.
 */
public class SimpleScorer implements SimilarityScorer {

    @Override
    public int score(String s1, String s2) {
        return new WeightedRatio().apply(s1, s2);
    }
}
