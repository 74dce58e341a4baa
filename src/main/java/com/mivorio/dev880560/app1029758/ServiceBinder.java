package com.mivorio.dev880560.app1029758;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service instance. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // get() returns null once the service has been collected, so clients must check it.
        serviceRef = new WeakReference<T>(service);
    }
}
