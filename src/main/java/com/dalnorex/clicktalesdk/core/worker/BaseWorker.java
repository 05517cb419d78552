package com.dalnorex.clicktalesdk.core.worker;

import com.dalnorex.clicktalesdk.api.ServiceFactory;

import java.util.ArrayList;

/**
 * A component of the SDK, created once per service type by the ComponentRegistry. Network results
 * for its service type come back through its handler; observers registered with setListener are
 * told of its changes.
 */
public abstract class BaseWorker {

    private final ServiceFactory.ServiceType serviceType;
    private final ArrayList<Observer> observers = new ArrayList<>();
    private CaptureHandler handler;

    protected BaseWorker(ServiceFactory.ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    protected abstract CaptureHandler createHandler();

    /**
     * The observers this worker notifies; subclasses hand on the registered ones by default.
     */
    protected abstract ArrayList<Observer> getListeners();

    protected ArrayList<Observer> getObservers() {
        return observers;
    }

    /**
     * Created on the first call and kept; synchronized, so two threads get the same handler.
     */
    public synchronized CaptureHandler getHandler() {
        if (handler == null) {
            handler = createHandler();
        }
        return handler;
    }

    public ServiceFactory.ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * Adds an observer once; a second call with an equal observer is ignored. The list itself is
     * not synchronized.
     */
    public void setListener(Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Marker for the listeners of a worker; each worker casts its observers to its own listener.
     */
    public interface Observer {
    }
}
