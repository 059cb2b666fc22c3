/*
 * Stand-in for the maker's timer service, which can't be had: a small real
 * implementation on java.util.Timer with only the members that this bundle calls.
 */
package com.zalnoren.util.timer;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class Timer {

  private java.util.Timer timer = new java.util.Timer("com.zalnoren.util.timer", true);

  /* pending notifications, keyed by listener and event */
  private Hashtable pending = new Hashtable();

  /**
   * Calls <code>listener.timer(event)</code> once, after <code>delay</code> milliseconds.
   * A notification still pending for the same listener and event is replaced.
   *
   * @param priority not used by this stand-in
   * @param repeat not used by this stand-in: the listener is notified once
   */
  public void addNotifyListener(final TimerListener listener, int priority, int repeat, long delay, final int event) {
    final Vector key = key(listener, event);
    TimerTask task = new TimerTask() {
      public void run() {
        synchronized (pending) {
          if (pending.get(key) == this) {
            pending.remove(key);
          }
        }
        listener.timer(event);
      }
    };
    synchronized (pending) {
      TimerTask old = (TimerTask) pending.put(key, task);
      if (old != null) {
        old.cancel();
      }
    }
    timer.schedule(task, delay);
  }

  /**
   * Cancels the notification pending for this listener and event, if any.
   */
  public void removeListener(TimerListener listener, int event) {
    TimerTask task = (TimerTask) pending.remove(key(listener, event));
    if (task != null) {
      task.cancel();
    }
  }

  /** Cancels all pending notifications and ends the timer thread. */
  void cancel() {
    timer.cancel();
    pending.clear();
  }

  private static Vector key(TimerListener listener, int event) {
    Vector key = new Vector(2);
    key.addElement(listener);
    key.addElement(new Integer(event));
    return key;
  }
}
