/*
 * Shared singleton that builds RemoteViews from a package name, a layout resource and a root view
 * id.
 */
package ui.remote;

import android.widget.RemoteViews;

public final class RemoteViewsFactory {
  public static final RemoteViewsFactory instance = new RemoteViewsFactory();

  /**
   * Builds a new RemoteViews on each call; the third argument sets the id given to the inflated
   * root view.
   */
  public final RemoteViews create(final String packageName, final int layoutId, final int viewId) {
    return new RemoteViews(packageName, layoutId, viewId);
  }
}
