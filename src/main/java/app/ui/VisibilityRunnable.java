/*
 * Mode 0 hides the bubble view's orb when run, and any other mode shows it.
 */
package app.ui;

public final class VisibilityRunnable implements Runnable {
  public final CompanionBubbleView owner;
  public final int mode;

  public VisibilityRunnable(CompanionBubbleView owner, int mode) {
    this.owner = owner;
    this.mode = mode;
  }
  @Override public final void run() {
    switch (mode) {
      case 0: {
        owner.orb.setVisible(false);
        return;
      }
      default: {
        owner.orb.setVisible(true);
        return;
      }
    }
  }
}
