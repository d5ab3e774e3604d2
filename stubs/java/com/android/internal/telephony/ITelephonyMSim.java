package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the hidden multi-SIM telephony service interface
 * com.android.internal.telephony.ITelephonyMSim found on some vendors' dual-SIM builds, which is
 * not served: it is no part of the public SDK. Compile-only: it declares the per-subscription
 * calls com.dorviria.show.util.CallUtils makes on the object the hidden getITelephonyMSim()
 * returns; on devices without it CallUtils' reflection fails and falls back.
 */
public interface ITelephonyMSim {

	boolean endCall(int subscription) throws RemoteException;

	void answerRingingCall(int subscription) throws RemoteException;

	int getCallState(int subscription) throws RemoteException;

	boolean showCallScreenWithDialpad(boolean showDialpad) throws RemoteException;
}
