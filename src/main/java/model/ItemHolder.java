package model;

/**
 * One fuzzy search result: the matched item, the label it was scored by, its score and its index
 * in the searched collection. The natural order is by score, lowest first.
 */
public class ItemHolder<T> implements Comparable<ItemHolder<T>> {
    private final T item;
    private final String label;
    private final int score;
    private final int index;

    public ItemHolder(T item, String label, int score, int index) {
        this.item = item;
        this.label = label;
        this.score = score;
        this.index = index;
    }

    public T getItem() {
        return item;
    }

    @Override
    public int compareTo(ItemHolder<T> other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public String toString() {
        return "(item: " + item + ", label: " + label + ", score: " + score + ", index: " + index + ")";
    }
}
