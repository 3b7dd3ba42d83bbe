package app.cast;

import kotlin.jvm.functions.Function0;

/**
 * Runs the given action on dispose. Once the action has run, later calls do nothing.
 */
public final class DisposableAction implements Disposable {
    public Function0<?> action;

    public DisposableAction(Function0<?> action) {
        this.action = action;
    }

    @Override
    public void dispose() {
        Function0<?> current = action;
        if (current != null) {
            current.invoke();
        }
        // Clearing the field makes later dispose calls do nothing and drops the reference to the
        // action.
        action = null;
    }

    @Override
    public boolean isDisposed() {
        return action == null;
    }
}
