/*
 * Interface for types exposing a numeric code and a name; marked deprecated.
 */
package components.core.device.enums;

@Deprecated
public interface EnumValuesBase {
	public int getValue();
	public String getName();	
}
