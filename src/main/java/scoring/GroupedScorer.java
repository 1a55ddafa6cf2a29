package scoring;

import me.xdrop.fuzzywuzzy.Ratio;
import me.xdrop.fuzzywuzzy.algorithms.TokenSet;

/**
 * Groups the words of both strings into their common and remaining parts and scores those with
 * the given ratio: fuzzywuzzy's TokenSet.
 */
public class GroupedScorer {

    public int score(String s1, String s2, Ratio ratio) {
        return new TokenSet().apply(s1, s2, ratio);
    }
}
