package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.impl.services.ssl.SSLContextSpiImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.Vector;

/**
 * The provider implementation of the SSL, TLS, TLSv1, TLSv1.1 and
 *  SSLv3 protocols.
 * 
 */
public class ZalnoRenSSLProvider extends Provider {
    /**
     * The name of this {@link Provider} implementation.
     */
    public static final String PROVIDER_NAME = "Zalnoren"; //$NON-NLS-1$

    /**
     * The info of this {@link Provider} implementation.
     */
    public static final String INFO = "Zalnoren Security Provider for SSLv3, TLSv1 and TLSv1.1"; //$NON-NLS-1$

    /**
     * <code>String[]</code> of all supported protocol versions. 
     */
    public static final String[] SUPPORTED_PROTOCOLS = { "TLSv1.1", "TLSv1", "SSLv3" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    /**
     * <code>Vector</code> of all supported protocol versions. 
     */    
    public static final Vector SUPPORTED_PROTOCOLS_LIST = new Vector();
    
    static
    {
        SUPPORTED_PROTOCOLS_LIST.addElement("TLSv1.1"); //$NON-NLS-1$
        SUPPORTED_PROTOCOLS_LIST.addElement("TLSv1"); //$NON-NLS-1$
        SUPPORTED_PROTOCOLS_LIST.addElement("SSLv3"); //$NON-NLS-1$
    }

    /**
     * Creates a new instance of the {@link ZalnoRenSSLProvider} class.
     */
    public ZalnoRenSSLProvider() {
        super(PROVIDER_NAME, 1.0, INFO);
        final String sslContextSPIImpl = SSLContextSpiImpl.class.getName();
        
        // Registers the SSLContext implementations inside a privileged block.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run () {
                put("SSLContext.SSLv3", sslContextSPIImpl); //$NON-NLS-1$
                put("SSLContext.SSL", sslContextSPIImpl); //$NON-NLS-1$
                put("SSLContext.TLSv1.1", sslContextSPIImpl); //$NON-NLS-1$
                put("SSLContext.TLSv1", sslContextSPIImpl); //$NON-NLS-1$
                put("SSLContext.TLS", sslContextSPIImpl); //$NON-NLS-1$
                return null;
            }
        });
    }
}
