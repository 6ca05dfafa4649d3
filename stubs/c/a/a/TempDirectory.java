package c.a.a;

import android.content.Context;

/**
 * Stand-in for the mail library's set-up call (not served by any registry). The old library
 * kept temporary bodies in a directory taken from the context; Jakarta Mail needs none.
 */
public class TempDirectory {
    public static void setTempDirectory(Context context) {
    }
}
