/*
 * OSGi bundle activator that installs two security providers at the front of the JCA provider
 * list. It also keeps the shared static timer of SSLSessionContextImpl pointing at whichever Timer
 * service is currently registered.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.InternalZalnoRenX509Provider;
import com.zalnoren.mbs.impl.services.ssl.util.ZalnoRenSSLProvider;
import com.zalnoren.util.timer.Timer;

import java.security.Security;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class SSLActivator implements BundleActivator, ServiceListener {
    private BundleContext bc;

    public void start(BundleContext context) {
        bc = context;
        try {
            // The listener is added before the current Timer is looked up, so a Timer registered
            // between the two steps is still caught.
            context.addServiceListener(this, "(objectClass=" + Timer.class.getName() + ')');
        }
        catch(InvalidSyntaxException ise) {}


        ServiceReference sr = context.getServiceReference(Timer.class.getName());
        if(sr != null)
        SSLSessionContextImpl.timer = (Timer) context.getService(sr);

        // Each insert at position 1 pushes earlier providers down, so the X509 provider ends up
        // first and the SSL provider second.
        Security.insertProviderAt(new ZalnoRenSSLProvider(), 1);
        Security.insertProviderAt(new InternalZalnoRenX509Provider(), 1);
    }

    public void stop(BundleContext context) {
        // Providers are removed by the names they register under, so these strings must match the
        // names those provider classes report.
        Security.removeProvider("Internal Zalnoren Key/Trust Manager");
        Security.removeProvider("Zalnoren");

        SSLSessionContextImpl.timer = null;
    }

    public void serviceChanged(ServiceEvent se) {
        ServiceReference ref = se.getServiceReference();
        switch(se.getType()) {

            case ServiceEvent.REGISTERED:
                SSLSessionContextImpl.timer = (Timer) bc.getService(ref);
                break;

            case ServiceEvent.UNREGISTERING:
                SSLSessionContextImpl.timer = null;
                bc.ungetService(ref);
                break;

        }
    }
}
