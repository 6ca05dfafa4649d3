package app.util;

import fr.evvizo.android.vvm.l.CodeValue;

/**
 * Maps a code back to the constant of a CodeValue enum.
 */
public class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Returns null for a null code; an unknown code throws IllegalArgumentException.
     */
    public static <T extends Enum<T> & CodeValue> T fromCode(String code, Class<T> type) {
        if (code == null) {
            return null;
        }
        for (T value : type.getEnumConstants()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " for code " + code);
    }
}
