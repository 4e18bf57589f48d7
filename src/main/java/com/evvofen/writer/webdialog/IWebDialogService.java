/*
 * Defines a Binder interface through which one process can ask another for its process id, open a
 * web dialog for a URL and title over a given window token, or close that dialog. Callers turn an
 * IBinder into the interface with Stub.asInterface, which returns the local object when the caller
 * shares the service's process and otherwise wraps the binder in Proxy. Proxy writes the
 * descriptor and arguments into a Parcel and transacts with a numeric code. Stub.onTransact checks
 * the descriptor, reads the arguments in the same order, calls the implementation and writes the
 * reply.
 */
package com.evvofen.writer.webdialog;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebDialogService extends IInterface
{
    int getPid() throws RemoteException;
    void openDialog(String aUrl, String aTitle, IBinder aWindowToken) throws RemoteException;
    boolean closeDialog() throws RemoteException;
    abstract class Stub extends Binder implements IWebDialogService
    {
        /**
         * Transaction codes shared by Proxy and onTransact, so both sides must agree on them. They
         * start at FIRST_CALL_TRANSACTION (1), so onTransact enforces the descriptor for each of
         * them.
         */
        static final int TRANSACTION_getPid = 1;
        static final int TRANSACTION_openDialog = 2;
        static final int TRANSACTION_closeDialog = 3;
        
        /**
         * Client-side implementation used when the binder lives in another process. Each call
         * marshals its arguments and blocks in transact (flags 0, so not one-way) until the reply
         * arrives.
         */
        private static class Proxy implements IWebDialogService
        {
            private IBinder mRemote;
            Proxy(IBinder aRemote)
            {
                mRemote = aRemote;
            }
            public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return IWebDialogService.DESCRIPTOR;
            }
            public int getPid() throws RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    // The descriptor token must come first, because enforceInterface in onTransact
                    // rejects a parcel whose token does not match.
                    _data.writeInterfaceToken(IWebDialogService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPid, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            public void openDialog(String aUrl, String aTitle, IBinder aWindowToken) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(IWebDialogService.DESCRIPTOR);
                    // The write order (url, title, token) must match the read order in the
                    // TRANSACTION_openDialog case of onTransact.
                    _data.writeString(aUrl);
                    _data.writeString(aTitle);
                    _data.writeStrongBinder(aWindowToken);
                    mRemote.transact(Stub.TRANSACTION_openDialog, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public boolean closeDialog() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(IWebDialogService.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_closeDialog, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as ints: the stub writes 1 for true and 0 for false, and any
                    // non-zero value reads as true.
                    _result = _reply.readInt() != 0;
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Returns null for a null binder. If the binder was created in this process,
         * queryLocalInterface yields the Stub itself and calls skip parceling; otherwise a new
         * Proxy wraps the binder.
         */
        public static IWebDialogService asInterface(IBinder aBinder)
        {
            if (aBinder == null)
            {
                return null;
            }
            IInterface i = aBinder.queryLocalInterface(IWebDialogService.DESCRIPTOR);
            if ((i != null) && (i instanceof IWebDialogService))
            {
                return ((IWebDialogService)i);
            }
            return new Proxy(aBinder);
        }
        public Stub()
        {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for same-process callers.
            this.attachInterface(this, IWebDialogService.DESCRIPTOR);
        }
        public IBinder asBinder()
        {
            return this;
        }
        public boolean onTransact(int code, Parcel aData, Parcel aReply, int flags) throws RemoteException
        {
            // Only application call codes are checked against the descriptor, because system codes
            // such as INTERFACE_TRANSACTION carry no token.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION))
            {
                aData.enforceInterface(IWebDialogService.DESCRIPTOR);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    aReply.writeString(IWebDialogService.DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPid:
                {
                    int _result = getPid();
                    aReply.writeNoException();
                    aReply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_openDialog:
                {
                    String _arg0 = aData.readString();
                    String _arg1 = aData.readString();
                    IBinder _arg2 = aData.readStrongBinder();
                    openDialog(_arg0, _arg1, _arg2);
                    aReply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeDialog:
                {
                    boolean _result = closeDialog();
                    aReply.writeNoException();
                    aReply.writeInt(_result?1:0);
                    return true;
                }
                default:
                {
                    // Any other code goes to Binder, which handles the remaining system
                    // transactions or returns false.
                    return super.onTransact(code, aData, aReply, flags);
                }
            }
        }
    }
    /**
     * Inert implementation whose calls do nothing and return 0 or false. asBinder returns null, so
     * it cannot be sent over Binder.
     */
    public class Default implements IWebDialogService
    {
        @Override
        public int getPid() throws RemoteException
        {
            return 0;
        }
        @Override
        public void openDialog(String aUrl, String aTitle, IBinder aWindowToken) throws RemoteException
        {
        }
        @Override
        public boolean closeDialog() throws RemoteException
        {
            return false;
        }
        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
    /**
     * Interface name written as the token on every call and checked by the stub, so both processes
     * must use the same string.
     */
    String DESCRIPTOR = "com.evvofen.writer.webdialog.IWebDialogService";
}
