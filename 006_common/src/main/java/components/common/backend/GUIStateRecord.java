/*
 * A name/value pair of strings that JAXB can bind as an XML root element.
 */
package components.common.backend;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GUIStateRecord {
	public String name;
	public String value;
}
