package com.welvavex.empower.internal;
parcelable RemoteCallResult;
