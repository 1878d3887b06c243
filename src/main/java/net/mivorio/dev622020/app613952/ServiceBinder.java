package net.mivorio.dev622020.app613952;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder of a service that runs in the app's own process: clients read the service back
 * through serviceRef. The reference is weak so a bound client does not keep a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
