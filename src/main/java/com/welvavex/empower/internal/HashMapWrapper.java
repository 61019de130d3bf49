package com.welvavex.empower.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Carries a module's String properties across the service interface.
 */
public class HashMapWrapper implements Parcelable {
    private final HashMap<String, String> map;

    public static final Creator<HashMapWrapper> CREATOR = new Creator<HashMapWrapper>() {
        public HashMapWrapper createFromParcel(Parcel in) {
            HashMap<String, String> map = new HashMap<String, String>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                map.put(key, in.readString());
            }
            return new HashMapWrapper(map);
        }

        public HashMapWrapper[] newArray(int size) {
            return new HashMapWrapper[size];
        }
    };

    public HashMapWrapper(HashMap<String, String> map) {
        this.map = map != null ? map : new HashMap<String, String>();
    }

    public HashMap<String, String> getHashMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(map.size());
        for (HashMap.Entry<String, String> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }
}
