/*
 * Holds a single final reference to an HomeView.
 */
package app.ui;

public final class ViewRef {
  public final HomeView view;
  public ViewRef(HomeView view) {
    this.view = view;
  }
}
