package c.a.a.f;

import java.util.ArrayList;

/**
 * Stand-in for the mail library's FetchProfile (not served by any registry): the items to load
 * for messages listed in a folder.
 */
public class f_2 extends ArrayList<f_2.a> {
    public enum a {
        BODY
    }
}
