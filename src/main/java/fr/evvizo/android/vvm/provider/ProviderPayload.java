/*
 * Pairs a tag with bytes. The array is copied on the way in and on the way out, so callers cannot
 * change the stored data. A null data array throws NullPointerException in the constructor.
 */
package fr.evvizo.android.vvm.provider;

public class ProviderPayload {
    private final byte[] data;
    private final String tag;

    public ProviderPayload(String tag, byte[] data) {
        this.tag = tag;
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public String getTag() {
        return tag;
    }
}
