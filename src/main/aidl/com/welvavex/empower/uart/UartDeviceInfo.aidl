package com.welvavex.empower.uart;
parcelable UartDeviceInfo;
