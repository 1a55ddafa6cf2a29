package scoring;

import me.xdrop.fuzzywuzzy.Ratio;
import me.xdrop.fuzzywuzzy.algorithms.TokenSort;

/**
 * Sorts the words of both strings before scoring them with the given ratio: fuzzywuzzy's
 * TokenSort.
 */
public class FuzzyScorer {

    public int score(String s1, String s2, Ratio ratio) {
        return new TokenSort().apply(s1, s2, ratio);
    }
}
