/*
 * Holds one drawable resource id in a static field that any code can reassign.
 */
package ui.remote;

public abstract class DrawableIds {
  public static int resIdGeneric = 2131230993;
}
