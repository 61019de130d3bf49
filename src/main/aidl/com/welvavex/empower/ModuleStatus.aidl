package com.welvavex.empower;
parcelable ModuleStatus;
