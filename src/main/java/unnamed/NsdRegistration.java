/*
 * Receives the outcome of one DNS-SD service registration and moves it onto the owner's handler
 * thread. Success posts a ChannelTask of kind 5 with the registered info. Failure stores the error
 * code and posts this object itself. Its run then stops the owner's registration, but only when
 * this listener is still the current one and the owner is still open.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

/**
 * The registration of this app's update service. Success is answered by ChannelTask kind 5; a
 * failure runs this task, which stops the registration so the pending advertise gets
 * "registration_stopped".
 */
public final class NsdRegistration implements android.net.nsd.NsdManager.RegistrationListener, Runnable {
    public final NsdUpdateDiscovery owner;
    public int failureCode;

    public NsdRegistration(NsdUpdateDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        owner.handler.post(new ChannelTask(owner, this, serviceInfo, 5));
    }

    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Stored before posting, because run reads it later on the handler thread.
        failureCode = errorCode;
        owner.handler.post(this);
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public final void run() {
        // A failure of a replaced registration is ignored.
        if (owner.registrationListener == this && !owner.closed) {
            owner.stopRegistration("DNS-SD registration failed (" + failureCode + ")");
        }
    }
}
