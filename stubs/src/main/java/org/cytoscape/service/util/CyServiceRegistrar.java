// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.service.util;

public interface CyServiceRegistrar {
    <S> S getService(Class<S> serviceClass);

    /** search is an OSGi filter, e.g. (mapping.type=discrete). */
    <S> S getService(Class<S> serviceClass, String search);
}
