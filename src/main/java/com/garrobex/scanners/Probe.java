/*
 * Holds one PosiTector probe's type number, units code and serial number, and turns raw reading
 * values into display text. The type number is fixed at construction and selects both the name
 * returned by toString and the byte layout that newReading decodes. The units code comes from
 * setModeData and picks the unit label. It also decides whether wet-bulb temperature is worked out
 * by way of Celsius. The UUID strings are the characteristic identifiers the scanner requests and
 * dispatches on.
 */
package com.garrobex.scanners;

/**
 * Represents a PosiTector probe by its type number
 */
public class Probe {

    /**
     * The scanner compares these as exact strings against the first 36 characters of each packet,
     * so letter case and hyphens must match.
     */
    public static final String UUID_SERV = "5347aac0-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_type = "5347aac1-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_probe_sn = "5347aac2-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_modes = "5347aac8-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading = "5347aac7-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reading_enable = "5347aac6-fb94-11e2-a8e4-f23c91aec05e";
    public static final String UUID_reset_poweroff = "5347aad1-fb94-11e2-a8e4-f23c91aec05e";

    /**
     * Probe type number. Numbers without a case in newReading produce an empty reading.
     */
    private int number;
    /**
     * Units code. It stays 0 until setModeData runs, and units() shows 0 as mils.
     */
    private int units;
    private int sn;

    public Probe(int type) {
        this.number=type;
    }

    /**
     * For example, 20 C gives 9*20/5+32 = 68 F.
     */
    public static Float CtoF(Float C){
        return 9*C/5+32;
    }
    /**
     * For example, 68 F gives 5*(68-32)/9 = 20 C.
     */
    public static Float FtoC(Float F){
        return 5*(F-32)/9;
    }

    /**
     * Estimates wet-bulb temperature as a weighted mean of dew point and air temperature. E is the
     * vapour pressure from RH and an exponential saturation formula, and G is a slope term at the
     * dew point. For example, Ta 20, RH 50, Td 9.3 gives E ≈ 1.169, G ≈ 0.0788 and Tw ≈
     * (0.733+1.337)/0.1457 ≈ 14.2.
     */
    private Float calculateWetBulb(Float Ta,Float RH, Float Td)
    {
        final Float A=17.27f;
        final Float B=237.3f;
        final Float E0 = 0.6110f;
        final Float GAMMA = 0.0668745f;
        final Float c = 4098f;

        Float G=0f;
        Float E=0f;
        Float Tw=0f;
        Float res=0f;

        // Units code 5 means the temperatures arrive in Fahrenheit. The constants work in Celsius,
        // so the inputs are converted first and the result is converted back at the end.
        if(units == 5)
        {
            Ta = FtoC(Ta);
            //RH -- without change, %
            Td = FtoC(Td);
        }

        E = RH/100f * E0 * (float)Math.exp( A*Ta/(Ta+B) );
        G = c*E/(float)Math.pow(Td+B, 2);
        res = G+GAMMA;
        // Guards the division. If G+GAMMA is 0, Tw stays 0.
        if(res!=0) {
            Tw = (G * Td + GAMMA * Ta) / res;
        }

        if(units == 5)
            Tw = CtoF(Tw);

        return Tw;
    }
    public int getSn() {
        return sn;
    }

    public int getUnits() {
        return units;
    }

    /**
     * Decodes data by probe type. Each float is four little-endian bytes passed to
     * Float.intBitsToFloat, and each value has one byte giving its decimal places, which is
     * spliced into the format string. Types without a case, such as 57 or 61, return an empty
     * string. Data shorter than the type's layout throws ArrayIndexOutOfBoundsException.
     */
    public String newReading(byte[] data) {
        String res = "";
        switch (number) {
            case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:case 10:
            case 11:case 12:case 13:case 14:case 15:case 16:case 17:case 18:case 19:case 20:
            case 21:case 22:case 23:case 26:case 27:case 28:case 29:case 30:case 31:case 32:case 33:
            case 34:case 35:case 36:case 37:case 38:case 39:case 40:case 41:case 42:case 43:
            case 44:case 48:case 49:case 50:case 51:case 55:case 56:case 64:
            case 67:case 70:case 71:case 72:case 73:case 74:
            case 76: {
                // For example, bytes 00 00 C8 42 form bits 0x42C80000 = 100.0f. With decimals 1,
                // substrate 0 and units 0, the result is "F 100.0 mils".
                float value = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8 |
                        (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                int decimals = data[4] & 0xFF;
                char substrate = substrate(data[5] & 0xFF);
                String strUnits = units(units);
                res = String.format("%s %." + decimals + "f %s", substrate, value, strUnits);
                break;
            }
            case 24:case 25:case 54:case 63:case 66:case 69: {
                float airTemp = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8 |
                        (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                float surfaceTemp = Float.intBitsToFloat(data[4] & 0xFF | (data[5] & 0xFF) << 8 |
                        (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
                float humidity = Float.intBitsToFloat(data[8] & 0xFF | (data[9] & 0xFF) << 8 |
                        (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 24);
                float dewPoint = Float.intBitsToFloat((data[12] & 0xFF) | (data[13] & 0xFF) << 8 |
                        (data[14] & 0xFF) << 16 | (data[15] & 0xFF) << 24);
                // Wet bulb is not sent by the probe but derived here. It is printed with the
                // air-temperature decimals from data[16].
                float wetBulb = calculateWetBulb(airTemp, humidity, dewPoint);
                int decAirTemp = data[16] & 0xFF;
                int decSurfaceTemp = data[17] & 0xFF;
                int decHumidity = data[18] & 0xFF;
                int decDewPoint = data[19] & 0xFF;
                String unitsString = units(units);
                res = String.format("Ta %." + decAirTemp + "f %s | Ts %." + decSurfaceTemp + "f %s " +
                                "| RH %." + decHumidity + "f %s | Td %." + decDewPoint + "f %s | Tw %." + decAirTemp + "f %s", airTemp,
                        unitsString, surfaceTemp, unitsString, humidity, "%",
                        dewPoint, unitsString, wetBulb, unitsString);
                break;
            }
            case 58:
            case 59: {
                // Two hardness values. Only the first carries the units label, and the second is
                // followed by a literal s.
                float hardness1 = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8 |
                        (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                float hardness2 = Float.intBitsToFloat(data[4] & 0xFF | (data[5] & 0xFF) << 8 |
                        (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
                int dec1 = data[8] & 0xFF;
                int dec2 = data[9] & 0xFF;
                String units = units(this.units);
                res = String.format("%." + dec1 + "f %s | %." + dec2 + "f s", hardness1, units, hardness2);
                break;
            }
            case 52:
            case 53: {
                float ratio_h = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8
                        | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                float ratio_hl = Float.intBitsToFloat(data[4] & 0xFF | (data[5] & 0xFF) << 8
                        | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
                // One decimals byte serves both ratios.
                int dec_f_ = data[8] & 0xFF;
                String units = units(this.units);
                res = String.format("H %." + dec_f_ + "f %s | HL %." + dec_f_ + "f %s", ratio_h, units, ratio_hl, units);
                break;
            }
            case 45:
            case 46:
            case 47: {
                float bmc1 = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8
                        | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                float bmc2 = Float.intBitsToFloat(data[4] & 0xFF | (data[5] & 0xFF) << 8
                        | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
                float bmc3 = Float.intBitsToFloat(data[8] & 0xFF | (data[9] & 0xFF) << 8
                        | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 24);
                // Each layer has its own decimals byte at offsets 12 to 14, and the text ends with
                // a trailing separator.
                int dec_bmc_1 = data[12] & 0xFF;
                int dec_bmc_2 = data[13] & 0xFF;
                int dec_bmc_3 = data[14] & 0xFF;
                String units = units(this.units);
                res = String.format("Layer1 %." + dec_bmc_1 + "f %s | Layer2 %." + dec_bmc_2 + "f %s | Layer3 %." + dec_bmc_3 + "f %s | "
                        , bmc1, units, bmc2, units, bmc3, units);
                break;
            }
            case 60: {
                float valueN = Float.intBitsToFloat(data[0] & 0xFF | (data[1] & 0xFF) << 8
                        | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24);
                float valueZn = Float.intBitsToFloat(data[4] & 0xFF | (data[5] & 0xFF) << 8
                        | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24);
                int decN = data[8] & 0xFF;
                int decZn = data[9] & 0xFF;
                String units = units(this.units);
                // Without a second value only the first one is reported
                if (Float.isNaN(valueZn))
                    res = String.format("%." + decN + "f %s", valueN, units);
                else
                    res = String.format("N %." + decN + "f %s | Zn %." + decZn + "f %s", valueN, units, valueZn, units);
                break;
            }
        }
        return res;
    }

    public void setModeData(byte[] data) {
        // Only the first byte is kept as the units code, and an empty array throws.
        units = data[0];
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // Numbers 75, below 1 and above 76 give UNKNOWN. Some names repeat, for example 25 and 54
        // are both DPM, and 44 and 73 are both UTG-M.
        switch (number) {
            case 1: return "F";
            case 2: return "N";
            case 3: return "FN";
            case 4: return "FT";
            case 5: return "FS";
            case 6: return "NS";
            case 7: return "FNS";
            case 8: return "F0S";
            case 9: return "F45S";
            case 10: return "F90S";
            case 11: return "N0S";
            case 12: return "N45S";
            case 13: return "N90S";
            case 14: return "FTS";
            case 15: return "NTS";
            case 16: return "FNTS";
            case 17: return "FHS";
            case 18: return "NHS";
            case 19: return "FRS";
            case 20: return "NRS";
            case 21: return "FNRS";
            case 22: return "SPFS";
            case 23: return "NAS";
            case 24: return "AH";
            case 25: {return "DPM";}
            case 26: return "UTS";
            case 27: return "FTS";
            case 28: return "FNTS";
            case 29: return "UCA";
            case 30: return "UCB";
            case 31: return "UCC";
            case 32: return "UCD";
            case 33: return "FKS";
            case 34: return "FP";
            case 35: return "NP";
            case 36: return "FNP";
            case 37: return "FW";
            case 38: return "NW";
            case 39: return "FNW";
            case 40: return "NKS";
            case 41: return "PC";
            case 42: return "SPG";
            case 43: return "UTG-C";
            case 44: return "UTG-M";
            case 45: return "200-B";
            case 46: return "200-C";
            case 47: return "200-D";
            case 48: return "FTHS";
            case 49: return "FLS";
            case 50: return "FNGS";
            case 51: return "FHXS";
            case 52: return "RTR-H";
            case 53: return "RTR-P";
            case 54: return "DPM";
            case 55: return "FXS";
            case 56: return "SPG-CS";
            case 57: return "ATA";
            case 58: return "SHD-D";
            case 59: return "SHD-A";
            case 60: return "FNDS";
            case 61: return "SST";
            case 62: return "DPM-A";
            case 63: return "DPM-D";
            case 64: return "SPG-TS";
            case 65: return "RTR-3D";
            case 66: return "DPM-IR";
            case 67: return "IRT";
            case 68: return "CMMIS";
            case 69: return "DPMR";
            case 70: return "BHI";
            case 71: return "UTG-P";
            case 72: return "SPG-OS";
            case 73: return "UTG-M";
            case 74: return "UTG-CLF";
            case 76: return "UTG-CA";
            default: return "UNKNOWN";
        }
    }

    /**
     * Any code other than 0 or 1 gives a blank, so the reading text starts with a space.
     */
    private char substrate(int substrateCode) {
        switch (substrateCode) {
            case 00: return 'F';
            case 01: return 'N';
            default: return ' ';
        }
    }

    /**
     * Label table for units codes 0 to 35. The scanner also calls it for logging. Other codes give
     * an empty label, which leaves a trailing space in formatted readings.
     */
    public String units(int units) {
    switch (units) {
        case 0: return "mils";
        case 1: return "microns";
        case 2: return "mm";
        case 3: return "inch";
        case 4: return "C";
        case 5: return "F";
        case 6: return "%";
        case 7: return "/inch^2";
        case 8: return "/mm^2";
        case 9: return "psi";
        case 10: return "MPa";
        case 11: return "N/mm^2";
        case 12: return "N";
        case 13: return "s";
        case 14: return "psi/s";
        case 15: return "MPa/s";
        case 16: return "N/mm^2/s";
        case 17: return "N/s";
        case 18: return "Shore D";
        case 19: return "Shore A";
        case 20: return "barcol";
        case 21: return "uS/cm";
        case 22: return "mg NaCl/m^2";
        case 23: return "ug NaCl/cm^2";
        case 24: return "mg Cl/m^2";
        case 25: return "ug Cl/cm^2";
        case 26: return "ml";
        case 27: return "1/mm";
        case 28: return "1/cm";
        case 29: return "1/in";
        case 30: return "m/s";
        case 31: return "ft/s";
        case 32: return "km/hr";
        case 33: return "mph";
        case 34: return "kn";
        case 35: return "ft/min";
        default: return "";
    }
}
}
