/*
 * Holds one printer supply entry for XML transfer: its indices, type and colour codes and names,
 * low and empty flags with their codes and patterns, fill levels and a record timestamp, all as
 * public fields with defaults.
 */
package components.core.localagent;

import components.base.mapper.XmlTimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class Supply {
	public int tonerIndex = -99999;
	public int colorIndex = -99999;
	public int tonerType = -1;
	public int tonerFillingType = -1;
	public int tonerUnitType = -1;
	public int tonerColor = -1;
	public String tonerDescription;
	public boolean isColorant = false;
	public boolean tonerLevelLowChecked = false;
	public boolean isTonerLevelLow = false;
	public boolean tonerLevelEmptyChecked = false;
	public boolean isTonerLevelEmpty = false;
	/**
	 * The level defaults, -2 and -3, are negative and differ, so an untouched tonerLevel never
	 * equals an untouched tonerMaxLevel.
	 */
	public int tonerMaxLevel = -2;
	public int tonerLevel = -3;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp recordTimestamp;
	public String tonerColorName = "";
	public String tonerTypeName = "";
	public String tonerFillingTypeName = "";
	public int tonerLowCode = 10006;
	public String tonerLowPattern = "";
	public int tonerEmptyCode = 0;
	public String tonerEmptyPattern = "";
}
