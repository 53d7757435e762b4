package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stubs. Incoming calls are checked against the
 * interface descriptor and handed to |dispatchTransact|.
 */
public abstract class InterfaceStub extends Binder implements IInterface {
    protected InterfaceStub(String descriptor) {
        // Lets queryLocalInterface hand back this object directly to callers in the same process.
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int method, Parcel in, Parcel out, int flags)
            throws RemoteException {
        // 0xFFFFFF is the last user transaction code; higher codes carry no interface token, so
        // the descriptor check is skipped.
        if (method > 0xFFFFFF) {
            // Codes above the user range go to the default Binder handling first.
            if (super.onTransact(method, in, out, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException when the parcel was not tagged with this descriptor, and
            // consumes the token before dispatch.
            in.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransact(method, in, out, flags);
    }

    /**
     * Decode incoming call parameters and dispatch to the service's method body.
     *
     * @param method Method indicator, indicative of the interface and method to call.
     * @param in Parcel instance to read arguments from.
     * @param out Parcel instance to write results to.
     * @param flags Flags of the transaction.
     * @return whether the call was handled
     */
    protected abstract boolean dispatchTransact(int method, Parcel in, Parcel out, int flags);
}
