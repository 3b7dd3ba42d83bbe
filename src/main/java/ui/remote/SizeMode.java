/*
 * Four sizing modes, defined only by their names and declaration order.
 */
package ui.remote;

public enum SizeMode {
  Wrap,
  Fixed,
  Expand,
  MatchParent
}
