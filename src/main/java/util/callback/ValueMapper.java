/*
 * Callback that turns a value into another with the help of an action context.
 */
package util.callback;

import action.ActionContext;

public interface ValueMapper {
  Object apply(Object value, ActionContext actionContext);
}
