/*
 * A toner change enriched for history display: the identifying fields of its device, the toner's
 * color and colorant flag, and the mono and color counters at insertion and at change of the toner
 * together with the pages printed in between. Jackson also writes tonerColorName as a JSON
 * property.
 */
package components.agent.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;
import components.core.device.TonerChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class TonerChangeHistory extends TonerChange {

    private static final long serialVersionUID = 1L;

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

    // Toner
    public int tonerColor = TonerColors.unset.getValue();
    public boolean isColorant = false;

    @JsonProperty
    public String tonerColorName() {
        // Resolves the stored color code through TonerColors and returns that entry's display
        // value.
        return TonerColors.get(tonerColor).getDisplayValue();
    }

    // Counters at insert and change of the toner
    public long totalMonoInsert = -99999;
    /**
     * Every counter and page total starts at -99999, so a field that was never assigned still
     * reads -99999.
     */
    public long totalColorInsert = -99999;
    public long totalMonoChange = -99999;
    public long totalColorChange = -99999;

    // Pages printed with the toner
    public long total = -99999;
    public long totalMono = -99999;
    public long totalColor = -99999;

}
