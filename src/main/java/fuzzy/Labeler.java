package fuzzy;

/**
 * Interface to label Objects which is required for scoring functions.
 * <br>
 *
 * @see FuzzySearch
 */
public interface Labeler<T> {

    /**
     * Generate a label for an Object.
     *
     * @param object An Object that is supposed to be compared with another Object.
     * @return A label as a String which is compared with a string for instance.
     */
    String apply(T object);

}
