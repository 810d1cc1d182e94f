/*
 * Base32 codec with its own alphabet and '0' padding, which drops trailing padding when encoding
 * and restores it before decoding.
 */
package components.base.utils;

public class ZBase32 extends Base32 {
    
    private static final String DEF_ENCODING_TABLE = "ABCDEFGH8JK9MNOPQRSTUVWXYZ234567";
    private static final char DEF_PADDING = '0';

    public ZBase32() {
    	super(DEF_ENCODING_TABLE, DEF_PADDING);
    }
    
    @Override
    public String Encode(byte[] input) {
    	String encoded = super.Encode(input);
    	// The alphabet contains no '0', so this removes only padding characters.
    	encoded = encoded.replaceAll("0+$", "");
    	return (encoded);
    }
    
    @Override
    public byte[] Decode(String data) {
    	
    	// Restore the stripped padding up to the full 8-character block length
    	int expectedOrigSize = (int)Math.floor((data.length()) / 1.6);
		// For 13 input characters, 13 / 1.6 floors to 8 bytes and ceil(8 / 5) gives 2 blocks, so
		// the input is padded to 16 characters.
		int expectedPaddedLength = 8 * (int)Math.ceil(expectedOrigSize / 5.0);
    	
		String base32Data = new String(StringUtils.padRight(data, expectedPaddedLength, String.valueOf(DEF_PADDING)));
    	return super.Decode(base32Data);
    }
}
