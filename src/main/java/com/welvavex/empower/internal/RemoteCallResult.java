package com.welvavex.empower.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a module manager service call, filled by the service as an "out" parameter:
 * errorCode 0 means success, any other value failure with errorMsg as the reason.
 */
public class RemoteCallResult implements Parcelable {
    public int errorCode;
    public String errorMsg;

    public static final Creator<RemoteCallResult> CREATOR = new Creator<RemoteCallResult>() {
        public RemoteCallResult createFromParcel(Parcel in) {
            RemoteCallResult res = new RemoteCallResult();
            res.readFromParcel(in);
            return res;
        }

        public RemoteCallResult[] newArray(int size) {
            return new RemoteCallResult[size];
        }
    };

    public RemoteCallResult() {
        errorCode = 0;
        errorMsg = "";
    }

    /** Marks the call failed with the given code and message. */
    public void set(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public void readFromParcel(Parcel in) {
        errorCode = in.readInt();
        errorMsg = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorCode);
        out.writeString(errorMsg);
    }
}
