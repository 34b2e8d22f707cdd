// Stand-in for the host server, not the real host.
package net.embr.monitor.action;

import javax.management.Notification;

/** An action run for a data point's value; the notification's user data is a FilterOutput. */
public abstract class BaseDataPointAction {
  private final String name;

  public BaseDataPointAction(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract void execute(Notification n, Object ctx);
}
