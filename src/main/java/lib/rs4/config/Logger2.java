package lib.rs4.config;

import java.io.Serializable;

/**
 * RS4 contactless configuration, handed to the Bluetooth service in a Bundle
 * (DeviceHandler.startRS4ContactlessConfig, message 164, key "rs4_contactless_config").
 */
public class Logger2 implements Serializable {
    private static final long serialVersionUID = 1L;
}
