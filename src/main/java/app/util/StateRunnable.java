/*
 * Binds one handler and one state code into a Runnable, so delivering the state can be deferred to
 * whatever thread runs it.
 */
package app.util;

/**
 * Hands one state to a handler when run, e.g. on the Swing event thread.
 */
public final class StateRunnable implements Runnable {
   
   private final StateHandler handler;
   private final int state;
   
   public StateRunnable(StateHandler handler, int state) {
      this.handler = handler;
      this.state = state;
   }
   
   public final void run() {
      handler.onState(state);
   }
}
