// Stand-in for the host server, not the real host.
package net.embr.fw.operation;

/** One step of a firmware operation. */
public interface State {
  /** Does the step; returns the next state, or null when the operation is done. */
  State process(StateMachine machine);
}
