// Stand-in for the host server, not the real host.
package net.embr.fw.operation;

import net.embr.dp.api.Session;

/** Runs a firmware operation on a device session, state by state, on the calling thread. */
public class StateMachine {
  private final Session session;
  private final Displayer displayer;
  private State state;

  public StateMachine(Session session, Displayer displayer) {
    this.session = session;
    this.displayer = displayer;
  }

  public Session getSession() {
    return session;
  }

  public Displayer getDisplayer() {
    return displayer;
  }

  public void setState(State state) {
    this.state = state;
  }

  /** Runs until a state returns null. */
  public void process() {
    while (state != null)
      state = state.process(this);
  }
}
