package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One point of the level graph of a device's toners: the level of one toner color
 * (1..8, 99 the waste toner) at a date; the levels of the other colors stay null.
 */
@XmlRootElement
public class TonerGraphicalHistory {

    public int dataId;
    public int tonerColor = TonerColors.unset.getValue();
    public String tonerName;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp levelDate;

    public Integer tonerPercentLevel1;
    public Integer tonerPercentLevel2;
    public Integer tonerPercentLevel3;
    public Integer tonerPercentLevel4;
    public Integer tonerPercentLevel5;
    public Integer tonerPercentLevel6;
    public Integer tonerPercentLevel7;
    public Integer tonerPercentLevel8;
    public Integer tonerPercentLevel99;

}
