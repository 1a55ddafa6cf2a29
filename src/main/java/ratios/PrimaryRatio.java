package ratios;

import fuzzy.RatioScorer;

import me.xdrop.fuzzywuzzy.ratios.SimpleRatio;

/**
 * The simple ratio of two whole strings: fuzzywuzzy's SimpleRatio.
 */
public class PrimaryRatio extends SimpleRatio implements RatioScorer {

    @Override
    public int score(String s1, String s2) {
        return apply(s1, s2);
    }
}
