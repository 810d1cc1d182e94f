/*
 * Lists the SNMP privacy (encryption) protocols, giving each an integer code equal to its
 * declaration position, a readable label, and a lookup from code back to constant. The JsonFormat
 * annotation makes Jackson write each constant as an object built from its getters.
 */
package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum PrivacyProtocolEnum {
    CBC_DES,
    CFB_AES_128,
    CFB_AES_192,
    CFB_AES_256,
    CBC_3DES,
    /**
     * NO_PRIV sits between the cipher constants, so its code is 5, not the last one.
     */
    NO_PRIV,
    CFB_AES3DES_192,
    CFB_AES3DES_256;
    
    public int getValue() {
        return this.value;
    }
    
    public String getName() {
    	return this.name();
    }
    
    public String getDisplayValue() {
    	switch (this) {
    		case CBC_3DES: {
    			return "3DES";
    		}
    		case CBC_DES: {
    			return "DES";
    		}
    		case CFB_AES_128: {
    			return "AES 128";
    		}
    		case CFB_AES_192: {
    			return "AES 192";
    		}
    		case CFB_AES_256: {
    			return "AES 256";
    		}
    		case CFB_AES3DES_192: {
    			return "AES 192 with 3DESKeyExtension";
    		}
    		case CFB_AES3DES_256: {
    			return "AES 256 with 3DESKeyExtension";
    		}
    		case NO_PRIV: {
    			return "OFF";
    		}
    		default:
    			return "";
    	}
    }

    /**
     * Set from the ordinal, so CBC_DES is 0, CBC_3DES is 4 and CFB_AES3DES_256 is 7.
     */
    private int value = this.ordinal();
    
    public static PrivacyProtocolEnum get(int value) {
        PrivacyProtocolEnum[] allValues = values();
        int count = allValues.length;

        for(int i = 0; i < count; ++i) {
        	PrivacyProtocolEnum l = allValues[i];
            if (l.value == value) {
                return l;
            }
        }

        // Reached for any code with no constant, such as 8 or a negative number.
        return null;
    }

}
