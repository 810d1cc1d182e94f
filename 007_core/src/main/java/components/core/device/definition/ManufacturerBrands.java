/*
 * Pairs a manufacturer name with its preferred brand, as a JAXB root element.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ManufacturerBrands
{
	public String manufacturer;
	
	// preferred brand for the manufacturer
	public String preferredBrand;
	
	
	
	public ManufacturerBrands(String manufacturer, String preferredBrand)
	{
		this.manufacturer = manufacturer;
		this.preferredBrand = preferredBrand;
	}
	
	/**
	 * Gives JAXB the no-argument constructor it needs to unmarshal, while other code must use the
	 * two-argument one.
	 */
	private ManufacturerBrands()
	{
		
	}
}
