package components.common.mail.store;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

public class MailUtils {

	private static final String INTERNET_ADDRESS_TYPE = "rfc822";

	/**
	 * Checks if the raw string object and the address object have identical email address. Note: Uses the string.equals(String) method, means capital
	 * and small letters do matter. Leading and trailing blanks of the string are ignored.
	 * <p>
	 * 
	 * @param address1 - object containing one of the email addresses for comparison
	 * @param address2 - string containing the second of the email address for comparison
	 * @return - true if the content is identical, otherwise false
	 */
	public static boolean addressEquals(Address address1, String address2) {
		String revceiver = "";
		if (INTERNET_ADDRESS_TYPE.equals(address1.getType())) {
			InternetAddress inet = (InternetAddress) address1;
			revceiver = inet.getAddress();
		} else {

			// Todo: check if we can find it in inteliguent way short name SMTP
			// LOCAL
			revceiver = address1.toString().trim();
		}
		return revceiver.equals(address2.trim());
	}

}
