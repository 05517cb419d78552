package com.dalnorex.clicktalesdk.core.worker;

import com.dalnorex.clicktalesdk.api.ServiceFactory;

import java.util.EnumMap;

/**
 * Holds one worker per service type, created on its first lookup.
 */
public class ComponentRegistry {

    private static final ComponentRegistry instance = new ComponentRegistry();
    private final EnumMap<ServiceFactory.ServiceType, BaseWorker> workers = new EnumMap<>(ServiceFactory.ServiceType.class);

    public static ComponentRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized, so concurrent first lookups of a type create one worker and later lookups
     * return that one.
     */
    public synchronized BaseWorker getService(ServiceFactory.ServiceType type) {
        BaseWorker worker = workers.get(type);
        if (worker == null) {
            worker = ServiceFactory.create(type);
            workers.put(type, worker);
        }
        return worker;
    }
}
