/*
 * Lets callers refresh any implementing adapter through notifyDataSetChanged without knowing its
 * type.
 */
package app.stations;

public interface Refreshable {
    void notifyDataSetChanged();
}
