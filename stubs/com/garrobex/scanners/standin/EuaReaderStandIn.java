/*
 * Stand-in for the idChamp EUA UHF reader, used by the tests in place of the Bluetooth device.
 * It speaks the AVP message format the EUA driver frames (ScanfobQIDScanner):
 *   message: 80 01 | id (2) | length (2, header included) | AVPs
 *   AVP:     00 00 | length (2, header included) | attribute (2) | value
 * and answers the commands the driver sends (reader info, set power, inventory, abort, read
 * tag data, write tag ID). It holds the tags in its field; a write changes the tag and later
 * inventories and reads return what was written.
 */
package com.garrobex.scanners.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EuaReaderStandIn {

    public static class Tag {
        public byte[] epc;
        public byte[] tid;
        public byte[] user;

        public Tag(String epcHex, String tidHex, String userHex) {
            epc = Nf4ReaderStandIn.hex(epcHex);
            tid = Nf4ReaderStandIn.hex(tidHex);
            user = Nf4ReaderStandIn.hex(userHex);
        }
    }

    public final List<Tag> field = new ArrayList<Tag>();
    public final List<Integer> commandNames = new ArrayList<Integer>();
    public int powerMw = -1;
    private boolean inventoryOn = false;
    private boolean inventoryTid = false;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public boolean isInventoryOn() {
        return inventoryOn;
    }

    /** Bytes from the host; returns the messages the reader sends back. */
    public List<byte[]> receive(byte[] data) {
        pending.write(data, 0, data.length);
        List<byte[]> out = new ArrayList<byte[]>();
        while (true) {
            byte[] buf = pending.toByteArray();
            if (buf.length < 6) break;
            int len = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
            if (buf.length < len) break;
            pending.reset();
            pending.write(buf, len, buf.length - len);
            handle(buf, len, out);
        }
        return out;
    }

    /** The reader's trigger (or the next round of a running inventory): one message per tag. */
    public List<byte[]> inventoryRound() {
        List<byte[]> out = new ArrayList<byte[]>();
        for (Tag t : field) {
            List<Object> avps = new ArrayList<Object>();
            avps.add(1); avps.add(new byte[]{0, 19});
            avps.add(17); avps.add(t.epc);
            avps.add(34); avps.add("Source_0".getBytes());
            avps.add(122); avps.add(new byte[]{(byte) 0xFF, (byte) 0xB0});
            if (inventoryTid) {
                avps.add(77); avps.add(t.tid);
            }
            out.add(message(0, avps));
        }
        return out;
    }

    private void handle(byte[] msg, int len, List<byte[]> out) {
        int id = ((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF);
        int cmd = -1;
        byte[] tagId = null;
        int address = 0, length = 0;
        int pos = 6;
        while (pos + 6 <= len) {
            int alen = ((msg[pos + 2] & 0xFF) << 8) | (msg[pos + 3] & 0xFF);
            int attr = ((msg[pos + 4] & 0xFF) << 8) | (msg[pos + 5] & 0xFF);
            byte[] v = new byte[alen - 6];
            System.arraycopy(msg, pos + 6, v, 0, v.length);
            switch (attr) {
                case 1: cmd = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF); break;
                case 17: tagId = v; break;
                case 71: address = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF); break;
                case 72: length = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF); break;
                case 75: inventoryTid = v[0] == 1; break;
                case 82: powerMw = ((v[0] & 0xFF) << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF); break;
            }
            pos += alen;
        }
        commandNames.add(cmd);
        List<Object> avps = new ArrayList<Object>();
        avps.add(1); avps.add(new byte[]{(byte) (cmd >> 8), (byte) cmd});
        int result = 0;
        switch (cmd) {
            case 0x10:
                avps.add(118); avps.add("EUA-900;EUA0001234;2.1.0".replace(';', '\0').getBytes());
                avps.add(92); avps.add("2.1.0".getBytes());
                break;
            case 0x17:
                break;
            case 19:
                inventoryOn = true;
                out.addAll(inventoryRound());
                return;
            case 0x14:
                inventoryOn = false;
                break;
            case 0x15: {
                Tag t = find(tagId);
                if (t == null) {
                    result = 1;
                } else {
                    byte[] data = new byte[length];
                    System.arraycopy(t.user, Math.min(address * 2, t.user.length), data, 0, Math.max(0, Math.min(length, t.user.length - address * 2)));
                    avps.add(77); avps.add(data);
                }
                break;
            }
            case 0x16:
                if (field.size() != 1) {
                    result = 1;
                } else {
                    field.get(0).epc = tagId;
                }
                break;
            default:
                result = 2;
        }
        avps.add(2); avps.add(new byte[]{(byte) (result >> 8), (byte) result});
        out.add(message(id, avps));
    }

    private Tag find(byte[] epc) {
        for (Tag t : field) {
            if (epc != null && java.util.Arrays.equals(t.epc, epc)) return t;
        }
        return null;
    }

    private static byte[] message(int id, List<Object> avps) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < avps.size(); i += 2) {
            int attr = (Integer) avps.get(i);
            byte[] v = (byte[]) avps.get(i + 1);
            int alen = 6 + v.length;
            body.write(0); body.write(0);
            body.write(alen >> 8); body.write(alen);
            body.write(attr >> 8); body.write(attr);
            body.write(v, 0, v.length);
        }
        int len = 6 + body.size();
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(0x80); m.write(0x01);
        m.write(id >> 8); m.write(id);
        m.write(len >> 8); m.write(len);
        byte[] b = body.toByteArray();
        m.write(b, 0, b.length);
        return m.toByteArray();
    }
}
