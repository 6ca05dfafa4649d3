package fr.evvizo.android.vvm;

import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;

/**
 * The operator's usage answer as the network hands it to the phone: a data SMS from "400" to the
 * usage port, whose user data is one version-1 consumption report (96 bytes).
 */
public final class UsageSms {
    private UsageSms() {}

    /** 01/12 to 31/12 of 2026, open plan, balance 12,34, voice 125 s, 12 SMS + 3 others, 2 MMS, 3 MiB of data. */
    public static byte[] report() {
        ByteBuffer b = ByteBuffer.allocate(96);
        b.put((byte) 1).putLong(1796126400L).putLong(1798804800L + 1).put((byte) 2).putInt(1234)
                .putShort((short) 150).putInt(125).putShort((short) 20).putInt(61).putInt(0).putInt(0)
                .putShort((short) 30).putInt(12).putShort((short) 40).putInt(2).putShort((short) 50).putInt(3)
                .putShort((short) 60).putInt(4).putShort((short) 70).putInt(5).putShort((short) 80)
                .putLong(3 * 1024 * 1024).putShort((short) 90).putLong(1024 * 1024).putInt(4 * 1024 * 1024);
        return b.array();
    }

    /** SMS-DELIVER, 8-bit data with a port header (destination port 5400). */
    public static byte[] pdu(String from, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(30 + data.length);
        b.put((byte) 0).put((byte) 0x44).put((byte) from.length()).put((byte) 0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            b.put((byte) Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        b.put((byte) 0).put((byte) 4).put(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0, 0, 0});
        b.put((byte) (7 + data.length)).put(new byte[]{6, 5, 4, 0x15, 0x18, 0x15, 0x18}).put(data);
        byte[] pdu = new byte[b.position()];
        b.rewind();
        b.get(pdu);
        return pdu;
    }

    /** Robolectric registers manifest receivers by action only, so the sms://...:5400 data is left out. */
    public static void deliver(Context context, byte[] pdu) {
        context.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    /** WorkManager reads the real clock for initial delays, the looper only runs what is due. */
    public static void runDelayedWork(int seconds) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { throw new AssertionError(e); }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

}
