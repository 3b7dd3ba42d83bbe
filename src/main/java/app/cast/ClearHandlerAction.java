/*
 * Adapts a message channel to a Kotlin no-argument function. Invoking it removes the channel's
 * message handler by setting it to null, then returns Unit.
 */
package app.cast;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Removes the message handler of the channel when invoked. */
public final class ClearHandlerAction implements Function0<Unit> {
    public final BasicMessageChannel<?> channel;

    public ClearHandlerAction(BasicMessageChannel<?> channel) {
        this.channel = channel;
    }

    public final void clearHandler() {
        channel.setMessageHandler(null);
    }

    @Override
    public Unit invoke() {
        clearHandler();
        return Unit.INSTANCE;
    }
}
