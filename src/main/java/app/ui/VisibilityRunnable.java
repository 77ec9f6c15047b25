/*
 * Mode 0 closes the bubble view's orb eyes when run, and any other mode opens them (a blink).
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
        owner.orb.setEyesOpen(false);
        return;
      }
      default: {
        owner.orb.setEyesOpen(true);
        return;
      }
    }
  }
}
