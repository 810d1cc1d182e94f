/*
 * JAXB root element that pairs a raw level with its translated level.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerLevelTranslation {
	public int level;
	public int translatedLevel;
}
