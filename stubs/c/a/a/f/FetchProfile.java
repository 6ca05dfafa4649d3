package c.a.a.f;

import java.util.ArrayList;

/**
 * Stand-in for the mail library's FetchProfile (not served by any registry): the items to load
 * for messages listed in a folder.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        BODY
    }
}
