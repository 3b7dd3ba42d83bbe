/*
 * Declares dispose() and extends a parent Disposable interface that has the same simple name.
 */
package app.cast;

public interface Disposable extends com.zaldaria.ca.player.core.Disposable {
    void dispose();
}
