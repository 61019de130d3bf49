package com.garrobex.scanners.utils;

/**
 * NMEA 0183 data of a GPS receiver. The device manager hands a GPSPosition to the host as scan
 * data of type 4 (GPS).
 */
public class NMEA {

    public static class GPSPosition {
        public float time = 0.0f;
        public float lat = 0.0f;
        public float lon = 0.0f;
        public int quality = 0;
        public float dir = 0.0f;
        public float altitude = 0.0f;
        public float velocity = 0.0f;

        @Override
        public String toString() {
            return String.format("POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, alt: %f, vel: %f",
                    lat, lon, time, quality, dir, altitude, velocity);
        }
    }
}
