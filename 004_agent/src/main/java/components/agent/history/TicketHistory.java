/*
 * A ticket as the agent's history shows it: the stored ticket plus the agent, customer and device
 * fields that tell where it came from. Three read-only descriptions are added, which Jackson
 * writes as extra JSON properties, named after their methods, beside the raw severity, training
 * level and alert group codes.
 */
package components.agent.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.common.mapper.StoreMapper;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.tickets.Ticket;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class TicketHistory extends Ticket {

    public String agentId;
    public String customerNo;
    public String customerName;

    public String name;
    public String hostName;
    public String ipAddress;
    public String manufacturer;
    public String model;
    public String location;
    public String group;
    public String serialNo;
    public String serviceId;
    public String inventoryNo;
    public String costCentre;

    @JsonProperty
    public String ticketServerityLevelDesc() {
        // Each description method looks up its enum by the stored code and falls back to an empty
        // string when get finds no entry for it, so an unknown or unset code still gives a usable
        // text.
        AlertServerityLevels level = AlertServerityLevels.get(ticketServerityLevel);
        return level == null ? "" : level.getDisplayValue();
    }

    @JsonProperty
    public String ticketTrainingLevelDesc() {
        AlertTrainingLevels trainingLevel = AlertTrainingLevels.get(ticketTrainingLevel);
        return trainingLevel == null ? "" : trainingLevel.getDisplayValue();
    }

    @JsonProperty
    public String ticketAlertGroupDesc() {
        AlertGroups group = AlertGroups.get(ticketAlertGroup);
        return group == null ? "" : group.getDisplayValue();
    }

}
