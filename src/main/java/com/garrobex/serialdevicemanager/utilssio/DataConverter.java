package com.garrobex.serialdevicemanager.utilssio;

/**
 * Hex text to bytes ("3000A1" -> {0x30,0x00,0xA1}); an odd last digit is dropped.
 */
public class DataConverter {

    public static byte[] hexStringToByteArray(String s) {
        if (s == null)
            return new byte[0];
        s = s.replace(" ", "");
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
                    + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }
}
