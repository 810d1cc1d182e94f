package components.core.thinagent;

import components.core.device.PrintCounter;
import components.core.device.TonerLevel;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Extra toner data
 * 
 *
 */

@XmlRootElement()
public class ThinAgentToner implements Serializable {

  private static final long serialVersionUID = -982115836352803863L;

  public String tonerId;
  public int inconsistensCount = 0;
  // Suppressed level
  public TonerLevel supressedLevel;
  public int supressedLevelId = 0;
  public PrintCounter supressedCounter;
  public int supressedCounterId = 0;

  // TODO Do we really need to save these on restart???
  public TonerLevel lastIncLevelDecrease = null;
  public TonerLevel lastIncLevelIncrease = null;

  // Force to send next count/toner package
  public boolean forceChangeRequest = false;

}
