/*
 * Turns the last stored consumption SMS into display strings for a billing and usage screen.
 * update() reads the hex PDU saved under the "last_sms_pdu" preference and decodes it into bytes.
 * It then parses a fixed big-endian record of version 0x01 into the amount, count, duration and
 * volume fields. The getters only format those fields as currency, durations, byte sizes or
 * localized labels. update() must therefore run first: before it, every number is zero and the
 * type is -1, which getPduTypeLabel() shows as an update problem.
 */
package fr.evvizo.android.vvm.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.log.AppLogger;

import it.iliad.android.vvm.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsumptionInfo {

    /**
     * Shared static formatters; getBillingPeriod() and getLastUpdateLabel() use them and the
     * default locale applies.
     */
    public static final SimpleDateFormat DAY_MONTH_FORMAT;
    public static final SimpleDateFormat DATE_TIME_FORMAT;

    private static final AppLogger LOG = AppLogger.forClass(ConsumptionInfo.class);

    static {
        new SimpleDateFormat("EEEE dd MMMM yyyy");
        DAY_MONTH_FORMAT = new SimpleDateFormat("dd/MM");
        new SimpleDateFormat("dd/MM/yyyy");
        DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM HH:mm");
    }

    private byte[] pduBytes;
    private String lastSmsPdu;
    private long billingPeriodStart;
    private long billingPeriodEnd;
    private int balanceCents;
    private short creditCents;
    private int voiceSeconds;
    private short internetCents;
    private int dataSeconds;
    private short voiceFeeCents;
    private int smsCount;
    private short mmsCents;
    private int mmsCount;
    private short otherCents;
    private int otherCount;
    private short roamingCents;
    private int roamingCount;
    private short premiumCents;
    private int premiumCount;
    private short dataCents;
    private long dataBytes;
    private short dataSurchargeCents;
    private long extraDataBytes;
    private int totalDataBytes;
    /**
     * Parsed line type, or one of two markers: -1 means no successful parse yet and -2 (0xFE)
     * means no stored PDU. getPduTypeLabel() and getPduType() rely on these.
     */
    private byte type = -1;

    /**
     * All cent amounts are shown in the French currency format; for example, 1234 cents becomes
     * 12.34 formatted as euros.
     */
    NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.FRANCE);
    private SharedPreferences preferences;
    private Context context;
    private ByteBuffer pduBuffer;

    public ConsumptionInfo (Context _context) {
        LOG.debug("InfoConso created");
        this.context = _context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Scales by 1000 (si) or 1024 and picks the prefix whose exponent is the integer part of the
     * log of bytes in that base; 1536 bytes, binary, gives exponent 1, prefix "Ki" and 1.50 "Kio".
     * Values below one unit are printed raw with " o".
     */
    private String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " o";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.2f %so", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Leaves out leading zero units, so 3725 s gives "1 h 2 min 5 s" and 42 s gives "42 s";
     * minutes appear whenever hours do, even at zero.
     */
    private String formatDuration (int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;

        String ret = "";
        if (hours != 0)
            ret += hours + " h ";
        if (hours != 0 || minutes != 0)
            ret += minutes + " min ";

        ret += seconds + " s";

        return ret;
    }

    /**
     * Divides by 100.0 so cents are formatted as a decimal amount.
     */
    private String formatCents (int cents) {
        return currencyFormat.format(cents / 100.0);
    }

    /**
     * Zero-pads each unit to two digits, so 3725 s gives "01:02:05"; hours of 100 or more simply
     * print more digits.
     */
    private String formatClock (int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;

        // force two chiffres per value
        String ret = "";
        if (hours >= 10)
            ret += hours + ":";
        else
            ret += "0" + hours + ":";
        if (minutes >= 10)
            ret += minutes + ":";
        else
            ret += "0" + minutes + ":";
        if (seconds >= 10)
            ret += seconds;
        else
            ret += "0" + seconds;
        return ret;
    }

    /**
     * The shorts are promoted to int before adding, so the sum of two fees cannot wrap around.
     */
    public String getVoiceTotal () {
        return formatCents(voiceFeeCents + otherCents);
    }

    public String getVoiceDuration (boolean clockFormat) {
        if (clockFormat)
            return formatClock(voiceSeconds);
        else
            return formatDuration(voiceSeconds);
    }

    public String getCreditCost () {
        return formatCents(creditCents);
    }

    public String getDataDuration (boolean clockFormat) {
        if (clockFormat)
            return formatClock(dataSeconds);
        else
            return formatDuration(dataSeconds);
    }

    public String getInternetCost () {
        return formatCents(internetCents);
    }

    /**
     * Re-reads the preference on each call, so the fields always describe the most recently stored
     * PDU.
     */
    public void update() {
        LOG.debug("update");
        lastSmsPdu = preferences.getString("last_sms_pdu", "");

        // Decode PDU to binary
        int len = lastSmsPdu.length();
        // Each pair of hex digits becomes one byte; an odd trailing character is dropped because
        // the loop needs both i and i + 1.
        byte[] _pduBytes = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            _pduBytes[i / 2] = (byte) ((Character.digit(lastSmsPdu.charAt(i), 16) << 4)
                    + Character.digit(lastSmsPdu.charAt(i + 1), 16));
        }
        pduBytes = _pduBytes;

        // An empty or missing PDU is marked with type -2 so the label reads "no data", and no
        // other field is touched.
        if(pduBytes.length == 0) {
            type = (byte) 0xFE;
            return;
        }

        pduBuffer = ByteBuffer.wrap(pduBytes);
        pduBuffer.order(ByteOrder.BIG_ENDIAN);

        // Only layout 0x01 is understood; for any other version every field, including type, keeps
        // its previous value.
        if(pduBuffer.get(0) != 0x01) {
            LOG.debug("IC VERSION ERROR : "+ Byte.toString((pduBuffer.get(0))));
            return;
        }
        else {
            LOG.debug("parseVersion01");
            // The layout ends at exactly byte 96. Shorter PDUs are rejected to avoid reading past
            // the buffer, while longer ones are parsed and the extra bytes ignored.
            if(pduBytes.length != 96) {
                LOG.info("IC PDU ERROR ["+ pduBytes.length +"] : "+ lastSmsPdu);
                if(pduBytes.length < 96) {
                    return;
                }
            }
            LOG.debug("IC PDU ["+ pduBytes.length +"] : "+ lastSmsPdu);
            // Value 01
            // All fields are big endian

            int offset = 1;

            // date début et de fin en secondes (unix epoch) lisible grâce à new Date(long)
            billingPeriodStart = pduBuffer.getLong(offset);
            // Each offset step equals the size of the value just read (long 8, int 4, short 2,
            // byte 1). Steps and reads must change together or every later field shifts.
            offset += 8;

            long billingPeriodEndExclusive = pduBuffer.getLong(offset);
            // The sent end is exclusive; subtracting one second makes the displayed end date the
            // last included day.
            billingPeriodEnd = billingPeriodEndExclusive - 1;
            offset += 8;
            LOG.debug("getBillingPeriodFull = "+ getBillingPeriod());

            // type de ligne : 0 test, 1 forfait 2 euros, 2 open, 3 open sub
            type = pduBuffer.get(offset);
            offset += 1;

            // valeur solde en centimes
            balanceCents = pduBuffer.getInt(offset);
            offset += 4;

            // montant crédits en centimes
            creditCents = pduBuffer.getShort(offset);
            offset += 2;

            // voix nationale/international en seconds
            voiceSeconds = pduBuffer.getInt(offset);
            offset += 4;

            // montant internet en centimes
            internetCents = pduBuffer.getShort(offset);
            offset += 2;

            // données (relais) cumulées en secondes (n/d si type 1 forfait 2 euros)
            dataSeconds = pduBuffer.getInt(offset);
            offset += 4;

            // Non affiché
            pduBuffer.getInt(offset);
            // This int and the next one are read only to advance past them; no field keeps them.
            offset += 4;

            // voix ROAMING en seconds
            pduBuffer.getInt(offset);
            offset += 4;

            // frais voix en centimes
            voiceFeeCents = pduBuffer.getShort(offset);
            offset += 2;

            // nombre sms national (internationaux inclus) ... + autres + voix-data
            smsCount = pduBuffer.getInt(offset);
            offset += 4;

            // frais MMS en centimes + nombre MMS ... ... + autres + voix-data
            mmsCents = pduBuffer.getShort(offset);
            offset += 2;

            mmsCount = pduBuffer.getInt(offset);
            offset += 4;

            // frais divers MMS + SMS premium en centimes ... + autres + voix-data
            otherCents = pduBuffer.getShort(offset);
            offset += 2;

            // nombre total autres (dont MMS/SMS premium précédents) ... + autres + voix-data
            otherCount = pduBuffer.getInt(offset);
            offset += 4;

            // montant roaming en centimes
            roamingCents = pduBuffer.getShort(offset);
            offset += 2;

            // nombre sms et mms roaming
            roamingCount = pduBuffer.getInt(offset);
            offset += 4;

            // montant sms/mms premiun en centimes
            premiumCents = pduBuffer.getShort(offset);
            offset += 2;
            // nombre sms premiun
            premiumCount = pduBuffer.getInt(offset);
            offset += 4;

            // frais hors forfait en centimes
            dataCents = pduBuffer.getShort(offset);
            offset += 2;

            // volume acheté en octets
            dataBytes = pduBuffer.getLong(offset);
            offset += 8;

            // frais Internet complément en centimes
            dataSurchargeCents = pduBuffer.getShort(offset);
            offset += 2;

            // volume acheté pendant la période en octets
            // début période de refacturation ... + autres + voix-data
            extraDataBytes = pduBuffer.getLong(offset);
            // The final int starts at offset 92 and fills bytes 92 to 95, which is why 96 is the
            // minimum length.
            offset += 8;

            // volume cumulé pour internet (relais + complément) en octet
            // 1 Ko = 1024 octets
            totalDataBytes = pduBuffer.getInt(offset);
        }
    }

    public String getBillingPeriod() {
        // Both bounds must be positive; otherwise, as before any parse, the "no data" text is
        // returned.
        if (billingPeriodStart > 0 && billingPeriodEnd > 0) {
            // Values are in seconds since the epoch, Date expects milliseconds
            return context.getString(R.string.ic_from,
                    DAY_MONTH_FORMAT.format(new Date(billingPeriodStart * 1000)),
                    DAY_MONTH_FORMAT.format(new Date(billingPeriodEnd  * 1000)));
        }
        else {
            return context.getString(R.string.ic_type_no_data);
        }
    }
    public String getDataVolume() {
        return formatBytes(dataBytes, false);
    }

    /**
     * Integer division truncates, so 2047 bytes gives 1; the cast assumes the kilobyte count fits
     * in an int.
     */
    public int getDataKilobytes() {
        return (int) (dataBytes / 1024);
    }

    public String getDataCost() {
        return formatCents(dataCents);
    }
    public String getExtraDataVolume() {
        return formatBytes(totalDataBytes, false);
    }

    /**
     * Uses the cumulative total from the last int of the record, not extraDataBytes.
     */
    public int getExtraDataKilobytes() {
        return (int)(totalDataBytes / 1024);
    }

    public String getRecentDataVolume() {
        return formatBytes(extraDataBytes, false);
    }

    public String getDataSurcharge() {
        return formatCents(dataSurchargeCents);
    }

    /**
     * The negative cases are the two markers set by the field initializer and by update(); any
     * other unlisted type value falls through to the unknown label.
     */
    public String getPduTypeLabel() {
        switch (type) {
            case -1 :
                return context.getString(R.string.ic_type_update_pb);
            case -2 :
                return context.getString(R.string.ic_type_no_data);
            case 1 :
                return context.getString(R.string.ic_type_two_eur);
            case 2 :
                return context.getString(R.string.ic_type_open, "Contoso");
            case 3 :
                return context.getString(R.string.ic_type_open_sub);
            case 0 :
                return context.getString(R.string.ic_type_test_sim);
        }
        return context.getString(R.string.ic_type_unknown);
    }

    /**
     * Both markers, and any byte above 127 read as negative, are reported as -1, so callers see a
     * line type of 0 or more or -1.
     */
    public int getPduType() {
        if (type >= 0)
            return type;
        else
            return -1;
    }

    public String getRoamingCount() {
        return Integer.toString(roamingCount);
    }

    public String getRoamingCost() {
        return formatCents(roamingCents);
    }

    public String getPremiumCount() {
        return Integer.toString(premiumCount);
    }

    public String getPremiumCost() {
        return formatCents(premiumCents);
    }

    /**
     * The stored timestamp is formatted as epoch milliseconds; a missing preference gives 0, that
     * is the epoch itself.
     */
    public String getLastUpdateLabel() {
        return context.getString(R.string.ic_update)
                + DATE_TIME_FORMAT.format(preferences.getLong("last_received_sms_ts", 0));
    }

    public String getSmsCount() {
        return Integer.toString(smsCount);
    }

    public String getVoiceFeeCost() {
        return formatCents(voiceFeeCents);
    }

    public String getOtherCount() {
        return Integer.toString(otherCount);
    }

    public String getOtherCost() {
        return formatCents(otherCents);
    }

    public String getMmsCount() {
        return Integer.toString(mmsCount);
    }

    public String getMmsCost() {
        return formatCents(mmsCents);
    }

    public String getBalance() {
        return formatCents(balanceCents);
    }

    /**
     * Plain int addition of the two counts, then converted to text.
     */
    public String getSmsAndOtherCount () {
        return Integer.toString(smsCount + otherCount);
    }
}
