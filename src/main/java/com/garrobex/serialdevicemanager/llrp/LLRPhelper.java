package com.garrobex.serialdevicemanager.llrp;

import android.os.Handler;
import android.os.Message;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

/**
 * Sends reader events of the xArray/xSpan path (OctaneReaderHelper and the llrp.listeners) to the
 * handler SioLLRP registers, in the same form LlrpClient sends them: what = MSG_LLRP (157),
 * arg1 = event (0 Disconnected, 1 connect error, 2 Connecting, 3 Connected, 5 config step,
 * 6 Configured, 7 Disconnecting, 11 tag list, 12 error), arg2 = reason, obj = TagContext or the
 * ArrayList of TagData.
 */
public class LLRPhelper {
    public static final int MSG_LLRP = 157;

    private static Handler handler;

    public static void setHandler(Handler h)
    {
        handler = h;
    }

    public static void SendMessLLRPstr(String address, int event, int reason, String text)
    {
        SdmHandler.gLogger.putt("LLRPhelper.SendMessLLRPstr[%s] %d: %s\n", address, event, text);
        send(event, reason, new TagContext(address, text));
    }

    public static void SendTagList(String address, ArrayList<TagData> tags)
    {
        if(tags.size() > 0)
            send(11, 0, tags);
    }

    private static void send(int event, int reason, Object data)
    {
        Handler h = handler;
        if(h == null)
            return;
        Message m = Message.obtain(h, MSG_LLRP);
        m.arg1 = event;
        m.arg2 = reason;
        m.obj = data;
        h.sendMessage(m);
    }
}
