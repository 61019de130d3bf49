package com.garrobex.serialdevicemanager.utilssio;

import com.garrobex.scanners.ScannerHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Which tag operations a scanner supports (by its device name), and a reader of running
 * processes from /proc.
 */
public class ScannerFeatureChecks {

    public static class Support {

        // UHF readers: write EPC
        public static boolean supportsWriteTag(String name) {
            if (name == null) return false;
            return ScannerHandler.isDeviceScanfobUHF(name) || ScannerHandler.isDeviceSUH(name)
                    || ScannerHandler.isDeviceUhf1128(name) || ScannerHandler.isDeviceU1862(name)
                    || ScannerHandler.isDeviceEUA(name) || ScannerHandler.isDeviceScanfobQID(name)
                    || ScannerHandler.isDeviceCfRu5103(name);
        }

        // UHF, HF, RS4, NF2 and NF4 readers: user memory; the EUA driver reads it but has no write for it
        public static boolean supportsWriteUserData(String name) {
            if (name == null) return false;
            return (supportsWriteTag(name) && !ScannerHandler.isDeviceEUA(name)) || ScannerHandler.isDeviceScanfobHF(name)
                    || ScannerHandler.isDeviceSNF(name) || ScannerHandler.isDeviceRS4(name)
                    || ScannerHandler.isDeviceNF2(name) || ScannerHandler.isDeviceNF4(name);
        }

        // HF/NFC readers: NDEF
        public static boolean supportsNdef(String name) {
            if (name == null) return false;
            return ScannerHandler.isDeviceScanfobHF(name) || ScannerHandler.isDeviceSNF(name)
                    || ScannerHandler.isDeviceRS4(name) || ScannerHandler.isDeviceNF2(name)
                    || ScannerHandler.isDeviceNF4(name);
        }

        // NF4 or BB2 readers: AFI
        public static boolean supportsWriteAfi(String name) {
            if (name == null) return false;
            return ScannerHandler.isDeviceNF4(name) || ScannerHandler.isDeviceSNF(name)
                    || ScannerHandler.isDeviceSUH(name);
        }

        // DX1: NDX
        public static boolean supportsWriteNdx(String name) {
            if (name == null) return false;
            return ScannerHandler.isDeviceDX1(name);
        }

        public static boolean canReadUserData(String name) {
            return supportsWriteUserData(name) || ScannerHandler.isDeviceEUA(name);
        }

        public static boolean canWriteUserData(String name) {
            return supportsWriteUserData(name);
        }

        public static boolean canWriteEpc(String name) {
            return supportsWriteTag(name);
        }

        public static boolean canWriteAfi(String name) {
            return supportsWriteAfi(name);
        }

        public static boolean canWriteNdef(String name) {
            return supportsNdef(name);
        }
    }

    /**
     * One process read from /proc/&lt;pid&gt;/cmdline.
     */
    public static class RunningProcess {
        public final int pid;
        public final String name;

        public RunningProcess(int pid) throws ProcessReadException, IOException {
            this.pid = pid;
            BufferedReader reader = new BufferedReader(new FileReader(String.format("/proc/%d/cmdline", pid)));
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }
            if (line == null)
                throw new ProcessReadException(pid);
            line = line.trim();
            int iZero = line.indexOf('\0');
            if (iZero >= 0)
                line = line.substring(0, iZero);
            if (line.length() == 0)
                throw new ProcessReadException(pid);
            this.name = line;
        }

        public static class ProcessReadException extends Exception {
            public ProcessReadException(int pid) {
                super(String.format("Process %d has no command line", pid));
            }
        }
    }
}
