package components.base.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseKeyTest {

	@Test
	void madeUpKeyIsRefused() {
		// well formed product key (26 z-base32 characters = one AES block), but not issued
		Exception e = assertThrows(Exception.class, () -> new LicenseKey().decodeKey("ABCDE-FGH8J-K9MNO-PQRST-UVWXYZ"));
		// Any exception type passes assertThrows(Exception.class), so only the message pins the
		// refusal.
		assertEquals("Invalid License Key", e.getMessage());
	}
}
