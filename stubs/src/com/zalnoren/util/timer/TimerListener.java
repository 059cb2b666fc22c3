/*
 * Stand-in for the maker's timer service, which can't be had.
 */
package com.zalnoren.util.timer;

public interface TimerListener {

  /**
   * Called once the time given to {@link Timer#addNotifyListener} has passed.
   *
   * @param event the event the listener was added with
   */
  public void timer(int event);
}
