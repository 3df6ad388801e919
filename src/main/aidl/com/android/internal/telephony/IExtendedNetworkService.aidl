package com.android.internal.telephony;

/**
 * The phone's extended network service interface: the phone app binds the service that
 * implements it and hands it the USSD texts it shows.
 */
interface IExtendedNetworkService {
    void setMmiString(String number);
    CharSequence getMmiRunningText();
    CharSequence getUserMessage(CharSequence text);
    void clearMmiString();
}
