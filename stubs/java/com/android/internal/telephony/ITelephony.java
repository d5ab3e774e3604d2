package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the phone's hidden com.android.internal.telephony.ITelephony service interface,
 * which is not served: it is part of the platform and absent from the public SDK. Compile-only:
 * it declares the calls com.dorviria.show.util.CallUtils makes on the object that the hidden
 * TelephonyManager.getITelephony() returns. At run time the platform's own interface is loaded.
 */
public interface ITelephony {

	void call(String number) throws RemoteException;

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	boolean showCallScreenWithDialpad(boolean showDialpad) throws RemoteException;
}
