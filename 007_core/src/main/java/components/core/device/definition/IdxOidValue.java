/*
 * Binds one XML element describing an OID value lookup. The element's text becomes oid and every
 * other setting is read from an attribute of the same element.
 */
package components.core.device.definition;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class IdxOidValue
{
	/**
	 * Int attributes that are absent from the XML keep their default of 0.
	 */
	@XmlAttribute(name="idxType")
	public int idxType = 0;
	
	@XmlAttribute(name="typeCol")
	public int typeCol = 0;
	
	@XmlAttribute(name="typeCol2")
	public int typeCol2 = 0;
	
	@XmlAttribute(name="sizeCol")
	public int sizeCol = 0;	
	
	@XmlAttribute(name="valCol")
	public int valCol = 0;	

	/**
	 * JAXB reads a List attribute as whitespace-separated values, so assignTypes="1 3 5" gives [1,
	 * 3, 5]. When the attribute is absent the field stays null, not an empty list, and the same
	 * holds for every list field below.
	 */
	@XmlAttribute(name="assignTypes")
	public List<Integer> assignTypes;	

	@XmlAttribute(name="assignTypes2")
	public List<Integer> assignTypes2;	

	@XmlAttribute(name="assignNotFoundTypes")
	public List<Integer> assignNotFoundTypes;	
	
	@XmlAttribute(name="assignSizes")
	public List<Integer> assignSizes;	
	
	@XmlAttribute(name="substractSizes")
	public List<Integer> substractSizes;	
	
	@XmlAttribute(name="multiplySizes")
	public List<Integer> multiplySizes;	
	
	/**
	 * Starts as the empty string rather than null, so code reading it does not need a null check
	 * when no text was bound.
	 */
	@XmlValue
	public String oid = "";

	@XmlAttribute(name="lookupRange")
	public List<Integer> lookupRange;

	@XmlAttribute(name="lookupText")
	public String lookupText;
	
	@XmlAttribute(name="assignCells")
	public List<Integer> assignCells;
}
