/*
 * Lists the SNMP authentication protocols, giving each an integer code equal to its declaration
 * position, a readable label, and a lookup from code back to constant. The JsonFormat annotation
 * makes Jackson write each constant as an object built from its getters.
 */
package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum AuthenticationProtocolEnum {
	MD5_AUTH,
	SHA_AUTH,
    /**
     * Moving or inserting a constant shifts every following code, because codes come from
     * declaration order.
     */
    NO_AUTH,
	SHA2_224_AUTH,
	SHA2_256_AUTH,
	SHA2_384_AUTH,
	SHA2_512_AUTH;
    
    public int getValue() {
        return this.value;
    }
    
    public String getName() {
    	return this.name();
    }
    
    public String getDisplayValue() {
    	switch (this) {
    		case MD5_AUTH: {
    			return "MD5";
    		}
    		case SHA_AUTH: {
    			return "SHA";
    		}
    		case SHA2_224_AUTH: {
    			return "SHA2-224";
    		}
    		case SHA2_256_AUTH: {
    			return "SHA2-256";
    		}
    		case SHA2_384_AUTH: {
    			return "SHA2-384";
    		}
    		case SHA2_512_AUTH: {
    			return "SHA2-512";
    		}
    		case NO_AUTH: {
    			return "OFF";
    		}
    		default:
    			return "";
    	}
    }

    /**
     * Set from the ordinal, so MD5_AUTH is 0, NO_AUTH is 2 and SHA2_512_AUTH is 6.
     */
    private int value = this.ordinal();
    
    public static AuthenticationProtocolEnum get(int value) {
        AuthenticationProtocolEnum[] allValues = values();
        int count = allValues.length;

        for(int i = 0; i < count; ++i) {
        	AuthenticationProtocolEnum l = allValues[i];
            if (l.value == value) {
                return l;
            }
        }

        // Reached for any code with no constant, such as -1 or 7.
        return null;
    }

}
