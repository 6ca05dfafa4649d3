package c.a.a.f;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Stand-in for the mail library's Address (not served by any registry): an e-mail address,
 * parsed by Jakarta Mail.
 */
public class Address {
    final InternetAddress address;

    public Address(String address) throws MessagingException {
        try {
            this.address = new InternetAddress(address);
        } catch (AddressException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return address.toString();
    }
}
