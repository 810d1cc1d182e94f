/*
 * SNMP version constants, serialized by Jackson as objects; get() maps an integer code back to a
 * constant.
 */
package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SnmpVersionEnum {
    V1,
    V2c,
    V2c_V1,
    V3;

    public static SnmpVersionEnum get(int value) {
        for (SnmpVersionEnum l : SnmpVersionEnum.values()){
            if(l.value==value)
                return l;
        }
        // Any code outside 0 to 3 gives null.
        return null;
    }

    public int getValue() {
        return value;
    }

    public String getName() {return name();}

    /**
     * The code is the ordinal, so V1=0, V2c=1, V2c_V1=2 and V3=3; reordering the constants changes
     * these codes.
     */
    private int value=ordinal();
}
