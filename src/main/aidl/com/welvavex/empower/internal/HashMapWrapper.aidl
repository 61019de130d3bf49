package com.welvavex.empower.internal;
parcelable HashMapWrapper;
