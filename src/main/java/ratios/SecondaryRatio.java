package ratios;

import fuzzy.RatioScorer;

import me.xdrop.fuzzywuzzy.ratios.PartialRatio;

/**
 * The partial ratio, the best match of the shorter string within the longer one: fuzzywuzzy's
 * PartialRatio.
 */
public class SecondaryRatio extends PartialRatio implements RatioScorer {

    @Override
    public int score(String s1, String s2) {
        return apply(s1, s2);
    }
}
