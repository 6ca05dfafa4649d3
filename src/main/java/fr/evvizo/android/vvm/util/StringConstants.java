/*
 * Holds string constants produced at class initialisation by TelephonyUtils.decodeCompactString,
 * plus the accounts database file name and table name.
 */
package fr.evvizo.android.vvm.util;

/**
 * The ENCODED_VALUE fields are computed, so they are not compile-time constants: the first access
 * to any of them, or to ACCOUNTS_TABLE, runs the class initialiser, which decodes all fourteen
 * values in declaration order. DATABASE_NAME is a literal that is inlined where it is used, so
 * reading it does not trigger that decoding.
 */
public class StringConstants {

    /**
     * Scrambled string constants, decoded when the class is initialised
     */

    public static final String ENCODED_VALUE_A = TelephonyUtils.decodeCompactString("18qo194q195018qm");
    public static final String ENCODED_VALUE_B = TelephonyUtils.decodeCompactString("194u194q1950194w");
    public static final String ENCODED_VALUE_C = TelephonyUtils.decodeCompactString("1uh81uh41l8l1v9m1vgv1xmk1zen1xmq1vfz1v901l4p1ugm1ugi");
    public static final String ENCODED_VALUE_D = TelephonyUtils.decodeCompactString("1v1p1vn21ugk1y7t1y851uh61vo01v2p");
    public static final String ENCODED_VALUE_E = TelephonyUtils.decodeCompactString("1s3g1th51rib1y0q1y121y0o1y101ri31thh1s3m");
    public static final String ENCODED_VALUE_F = TelephonyUtils.decodeCompactString("1ym71z7i1v8s1v9u1z7k1ym7");
    public static final String ENCODED_VALUE_G = TelephonyUtils.decodeCompactString("1tvn1w8v1uha1to01zen1tou1ugg1w8v1tvf");
    public static final String ENCODED_VALUE_H = TelephonyUtils.decodeCompactString("1tok1y7p1y0s1unf1uha1ugg1uoj1y0y1y891toa");
    public static final String ENCODED_VALUE_I = TelephonyUtils.decodeCompactString("1wtw1x8a1x8g1u261u341x8e1x8k1wui");
    public static final String ENCODED_VALUE_J = TelephonyUtils.decodeCompactString("1ym71yf21wgg1ugc1s3g1sov1s3m1uhe1wfi1yf41ym7");
    public static final String ENCODED_VALUE_K = TelephonyUtils.decodeCompactString("1u9h1xme1xtx1qpr1ym71w8v1ym71qpr1xtl1xmw1ua1");
    public static final String ENCODED_VALUE_L = TelephonyUtils.decodeCompactString("1ym91w9b1tae1tgx1y0o1y121thp1ta01w8f1ym5");
    public static final String ENCODED_VALUE_M = TelephonyUtils.decodeCompactString("1x8m1yte1vn01tou1to01vo21yt81x88");
    public static final String ENCODED_VALUE_N = TelephonyUtils.decodeCompactString("1vno1vfv1uvo1tvn1zsv1tvf1uui1vgz1vne");

    // Accounts database; its table is the one AccountsDatabase reads and writes
    public static final String DATABASE_NAME = "accounts.db";
    /**
     * The same String object as ENCODED_VALUE_D; it is already set here because static fields
     * initialise in textual order.
     */
    public static final String ACCOUNTS_TABLE = ENCODED_VALUE_D;

}
