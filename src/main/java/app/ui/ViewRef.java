/*
 * Holds a single final reference to an AgentController.
 */
package app.ui;

public final class ViewRef {
  public final AgentController view;
  public ViewRef(AgentController view) {
    this.view = view;
  }
}
