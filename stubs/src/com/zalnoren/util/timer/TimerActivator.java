/*
 * Stand-in for the maker's timer service, which can't be had: starts the timer
 * and registers it as an OSGi service under com.zalnoren.util.timer.Timer.
 */
package com.zalnoren.util.timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class TimerActivator implements BundleActivator {

  private Timer timer;
  private ServiceRegistration registration;

  public void start(BundleContext context) {
    timer = new Timer();
    registration = context.registerService(Timer.class.getName(), timer, null);
  }

  public void stop(BundleContext context) {
    registration.unregister();
    timer.cancel();
  }
}
