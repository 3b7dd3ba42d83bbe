package app.cast;

/**
 * Single-method release contract; DisposableAction runs its action only on the first call.
 */
public interface Disposable {
    void dispose();
}
