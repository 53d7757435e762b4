package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder proxies. Parcels it creates are tagged with the
 * interface descriptor.
 */
public abstract class ProxyBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Get this proxy's remote binder object.
     * @return the IBinder instance for communicating with the service.
     */
    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Get a {@link Parcel} object for an interface method to
     * marshall arguments into. The interface descriptor is
     * automatically written to the Parcel.
     *
     * @return a newly-created Parcel, tagged with this interface.
     */
    protected final Parcel newInterfaceParcel() {
        final Parcel parcel = Parcel.obtain();
        // The descriptor token must come first, because InterfaceStub enforces it before
        // dispatching.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Send an IPC request to the service, awaiting its result.
     *
     * @param methodId The transaction code of the call.
     * @param parcel The parcel containing method argument information,
     * generated using |newInterfaceParcel| and the various |write| methods.
     * @throws RemoteException if either an error occurred on the transport
     * or if the service itself detects a problem.
     */
    protected final void transactForResult(int methodId, Parcel parcel) throws RemoteException {
        // The reply parcel is separate from the request so the service's result and exception
        // status can be read back.
        final Parcel result = Parcel.obtain();
        try {
            remote.transact(methodId, parcel, result, 0);
            // Rethrows any exception the service wrote into the reply, before both parcels are
            // recycled.
            result.readException();
        } finally {
            // Both parcels are always recycled, even on failure, so callers must not touch the
            // request parcel after this call.
            parcel.recycle();
            result.recycle();
        }
    }

    /**
     * Send an IPC oneway call to the service. This always returns
     * immediately and does not wait for any response from the service.
     * The call is sent with the given transaction code.
     *
     * @param parcel The parcel containing method argument information,
     * generated using |newInterfaceParcel| and the various |write| methods.
     */
    protected final void transactOneway(int methodId, Parcel parcel) {
        try {
            try {
                // A oneway call has no reply parcel, so null is passed and nothing is read back.
                remote.transact(methodId, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // Any Throwable, including a checked RemoteException, reaches the caller unchanged
            // even though none is declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails; the return type only lets callers
        // write "throw".
        throw (T) thrown;
    }
}
