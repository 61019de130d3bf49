package com.welvavex.empower;
parcelable ScioConfiguration;
