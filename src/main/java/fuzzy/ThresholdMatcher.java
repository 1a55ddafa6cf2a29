package fuzzy;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A threshold matcher takes a base string, a list of choices and a minimum threshold. It finds
 * all string matches that have a similarity ratio at or above the threshold.
 *
 */

public class ThresholdMatcher {
    private int threshold = 0;

    public ThresholdMatcher(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Results come back in reverse of BoundExtractedResult's natural order.
     */
    public <T> List<BoundExtractedResult<T>> findMatches(String query, Collection<T> choices, Labeler<T> labeler, SimilarityScorer scorer) {
        List<BoundExtractedResult<T>> toReturn = collectMatches(query, choices, labeler, scorer);
        Collections.sort(toReturn, Collections.reverseOrder());
        return toReturn;
    }

    /**
     * Results keep the collection's iteration order. idx counts every choice, including rejected
     * ones, so it is the choice's position in the full collection.
     */
    public <T> List<BoundExtractedResult<T>> collectMatches(String query, Collection<T> choices, Labeler<T> labeler, SimilarityScorer scorer) {
        List<BoundExtractedResult<T>> toReturn = new ArrayList<>();

        int idx = 0;
        for (T choice: choices) {
            String value = labeler.apply(choice);
                    int currentRatio = scorer.score(query, value);

            // The threshold is inclusive. A choice scoring exactly the threshold is kept.
            if (currentRatio >= threshold) {
                toReturn.add(new BoundExtractedResult<>(choice, value, currentRatio, idx));
            }

            idx++;
        }

        return toReturn;
    }
}
