/*
 * Callback through which a worker reports each state code.
 */
package app.util;

/**
 * Receives the state codes that a worker posts.
 */
public interface StateHandler {
   
   void onState(int state);
}
