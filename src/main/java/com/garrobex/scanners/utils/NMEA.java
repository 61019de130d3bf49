package com.garrobex.scanners.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * NMEA 0183 sentences from a GPS receiver ($GPGGA, $GPRMC) to a GPSPosition. The device manager
 * hands the position to the host as scan data of type 4 (GPS).
 */
public class NMEA {

    public static class GPSPosition {
        public float time = 0.0f;
        public float lat = 0.0f;
        public float lon = 0.0f;
        public boolean fixed = false;
        public int quality = 0;
        public float dir = 0.0f;
        public float altitude = 0.0f;
        public float velocity = 0.0f;

        public void updatefix() {
            fixed = quality > 0;
        }

        @Override
        public String toString() {
            return String.format("POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, alt: %f, vel: %f",
                    lat, lon, time, quality, dir, altitude, velocity);
        }
    }

    interface SentenceParser {
        boolean parse(String[] tokens, GPSPosition position);
    }

    static float latitude2Decimal(String lat, String NS) {
        if (lat.length() < 3)
            return 0.0f;
        float med = Float.parseFloat(lat.substring(2)) / 60.0f;
        med += Float.parseFloat(lat.substring(0, 2));
        if (NS.startsWith("S"))
            med = -med;
        return med;
    }

    static float longitude2Decimal(String lon, String WE) {
        if (lon.length() < 4)
            return 0.0f;
        float med = Float.parseFloat(lon.substring(3)) / 60.0f;
        med += Float.parseFloat(lon.substring(0, 3));
        if (WE.startsWith("W"))
            med = -med;
        return med;
    }

    static float toFloat(String s) {
        return s == null || s.length() == 0 ? 0.0f : Float.parseFloat(s);
    }

    // $GPGGA,time,lat,NS,lon,WE,quality,numSats,hdop,alt,M,...
    static class GPGGA implements SentenceParser {
        public boolean parse(String[] tokens, GPSPosition position) {
            if (tokens.length < 10)
                return false;
            position.time = toFloat(tokens[1]);
            position.lat = latitude2Decimal(tokens[2], tokens[3]);
            position.lon = longitude2Decimal(tokens[4], tokens[5]);
            position.quality = tokens[6].length() == 0 ? 0 : Integer.parseInt(tokens[6]);
            position.altitude = toFloat(tokens[9]);
            return true;
        }
    }

    // $GPRMC,time,status,lat,NS,lon,WE,speed,dir,...
    static class GPRMC implements SentenceParser {
        public boolean parse(String[] tokens, GPSPosition position) {
            if (tokens.length < 9)
                return false;
            position.time = toFloat(tokens[1]);
            position.lat = latitude2Decimal(tokens[3], tokens[4]);
            position.lon = longitude2Decimal(tokens[5], tokens[6]);
            position.velocity = toFloat(tokens[7]);
            position.dir = toFloat(tokens[8]);
            return true;
        }
    }

    GPSPosition position = new GPSPosition();
    private static final Map<String, SentenceParser> sentenceParsers = new HashMap<>();

    static {
        sentenceParsers.put("GPGGA", new GPGGA());
        sentenceParsers.put("GPRMC", new GPRMC());
    }

    /**
     * Takes one sentence ("$GPGGA,..."); the position keeps the values of the sentences seen so
     * far. Unknown or broken sentences leave it as it was.
     */
    public GPSPosition parse(String line) {
        if (line != null && line.startsWith("$")) {
            String nmea = line.substring(1).trim();
            int iStar = nmea.indexOf('*');
            if (iStar >= 0)
                nmea = nmea.substring(0, iStar);
            String[] tokens = nmea.split(",", -1);
            SentenceParser parser = sentenceParsers.get(tokens[0]);
            if (parser != null) {
                try {
                    parser.parse(tokens, position);
                } catch (NumberFormatException ignored) {
                }
            }
            position.updatefix();
        }
        return position;
    }
}
