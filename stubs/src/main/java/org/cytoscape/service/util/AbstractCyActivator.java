// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.service.util;

import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class AbstractCyActivator implements BundleActivator {

    protected <S> S getService(BundleContext bc, Class<S> serviceClass) {
        ServiceReference<S> ref = bc.getServiceReference(serviceClass);
        if (ref == null) throw new IllegalStateException("No service " + serviceClass.getName());
        return bc.getService(ref);
    }

    protected void registerService(BundleContext bc, Object service, Class<?> serviceClass, Properties props) {
        Hashtable<String, Object> d = new Hashtable<>();
        props.forEach((k, v) -> d.put((String) k, v));
        bc.registerService(serviceClass.getName(), service, d);
    }

    /** The framework unregisters a stopped bundle's services itself. */
    public void stop(BundleContext bc) { }
}
