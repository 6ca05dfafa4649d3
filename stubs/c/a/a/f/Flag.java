package c.a.a.f;

import jakarta.mail.Flags;

/**
 * Stand-in for the mail library's Flag (not served by any registry), mapped to Jakarta Mail's
 * system flags.
 */
public enum Flag {
    DELETED(Flags.Flag.DELETED),
    SEEN(Flags.Flag.SEEN);

    final Flags.Flag flag;

    Flag(Flags.Flag flag) {
        this.flag = flag;
    }
}
