/*
 * Wraps one javax.crypto Cipher set up either to encrypt, with a new random 16-byte IV that
 * callers read through getIv, or to decrypt, with an IV received alongside the data. Both
 * constructors build the same 32-byte key from a raw resource and name the transformation and key
 * algorithm through TelephonyUtils.decodeCompactString. Construction failures are only logged,
 * leaving the instance without a usable cipher, so process then returns null.
 */
package fr.evvizo.android.vvm.util;

import android.content.Context;

import fr.evvizo.android.vvm.exception.FetchException;

import it.iliad.android.vvm.R;

import app.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class to encrypt or decrypt data with a key read from the app resources.
 */
public class VoicemailCrypt {
    private static final AppLogger LOG = AppLogger.forClass(VoicemailCrypt.class);
    private SecretKeySpec keySpec;
    private Cipher cipher;
    private byte[] iv;
    private int mode;

    /**
     * Create a VVMCrypt to encrypt data, with a random IV.
     */
    public VoicemailCrypt(Context context) {
        // A null context throws FetchException into the catch below, so cipher stays null.
        try {
            if(null == context) {
                throw new FetchException("null context!");
            }
            cipher = Cipher.getInstance(TelephonyUtils.decodeCompactString("1mc91oie1qax1i6i1m5a1lcw1i7m18xl1ldo1h8n1h871ldu18xx1i8c1lem1m741i9g1qc51oko1med"));
            iv = new byte[16];

            // Créer un IV initialisé aléatoirement
            SecureRandom rng = new SecureRandom();
            // Each encrypting instance draws its own IV; the receiver needs it, through getIv, to
            // decrypt.
            rng.nextBytes(iv);

            // Key
            byte[] key = deriveKey(context);
            keySpec = new SecretKeySpec(key, TelephonyUtils.decodeCompactString("1iel1gfz1ifl"));

            mode = Cipher.ENCRYPT_MODE;
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (Exception e) {
            LOG.error("VVMCrypt 1 - " + e.getMessage(), e);
        }
    }

    /**
     * Reads the whole resource in one read call sized by available(), then copies keySize bytes
     * from a fixed offset into the result. I/O errors are logged, not thrown.
     */
    private byte[] readFixedKey(Context context, int keySize){
        byte res[] = new byte[keySize];

        try {
            InputStream fis = context.getResources().openRawResource(R.raw.freerevolution);
            int length = fis.available();
            byte[] b = new byte[length];
            BufferedInputStream bufferedStream = new BufferedInputStream(fis);
            bufferedStream.read(b, 0, length);
            bufferedStream.close();
            System.arraycopy(b, 987, res, 0, keySize);
        } catch (FileNotFoundException e) {
            LOG.error("VVMCrypt getFixedKey", e);
        } catch (IOException e) {
            LOG.error("VVMCrypt getFixedKey", e);
        }

        return res;
    }

    /**
     * Copies the 32 resource bytes into a new 32-byte array, that is a 256-bit key; failures are
     * logged here instead of reaching the constructor.
     */
    private byte[] deriveKey(Context context) {
        byte[] keyBytes = new byte[32];

            try {
                byte[] password = readFixedKey(context, 32);
                System.arraycopy(password, 0, keyBytes, 0, password.length);
            } catch (Exception e) {
                LOG.error("VVMCrypt getKey", e);
            }

        return keyBytes;
    }

    /**
     * Create a VVMCrypt to decrypt data
     * @param receivedIv IV received with data
     */
    public VoicemailCrypt(Context context, byte[] receivedIv) {
        try {
            if(null == context) {
                throw new FetchException("null context!");
            }

            // The IV must be exactly 16 bytes; a null array throws NullPointerException here, and
            // either failure is only logged.
            if(receivedIv.length != 16) {
                throw new FetchException("Bad parameter size (" + receivedIv.length + ")!");
            }

            cipher = Cipher.getInstance(TelephonyUtils.decodeCompactString("1mc91oie1qax1i6i1m5a1lcw1i7m18xl1ldo1h8n1h871ldu18xx1i8c1lem1m741i9g1qc51oko1med"));

            iv = new byte[16];
            // The IV is copied, so later changes to receivedIv do not affect this instance.
            System.arraycopy(receivedIv, 0, iv, 0, 16);

            // Key
            byte[] key = deriveKey(context);
            keySpec = new SecretKeySpec(key, TelephonyUtils.decodeCompactString("1iel1gfz1ifl"));

            mode = Cipher.DECRYPT_MODE;
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        } catch (Exception e) {
            LOG.error("VVMCrypt 2 - " + e.getMessage(), e);
        }
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * @param input the dada to be processed using cipher
     * @return the processed data or null on error.
     */
    synchronized public byte[] process(byte[] input) {
        // Synchronized because one Cipher serves every call. doFinal returns the cipher to its
        // initialised state, so one instance can process several inputs with the same key and IV.
        // Null or empty input, an uninitialised cipher or any cipher error yields null after
        // logging.
        byte[] result = null;

        try {
            if(null == input) {
                throw new FetchException("null parameter!");
            }
            if(input.length == 0) {
                throw new FetchException("0 length parameter!");
            }
            result = cipher.doFinal(input);

        } catch (Exception e) {
            LOG.error("VVMCrypt process", e);
        }

        return result;
    }
}
