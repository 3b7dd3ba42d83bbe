package action;

/** The context that an action runs in, handed to a ValueMapper with the value it maps. */
public interface ActionContext {
}
