/*
 * Holds one named counter reading together with the timestamps used to decide when it needs
 * syncing. counterField names a field of a TCounterRow, which setRowValue, setValue and
 * getRowValue read or write by reflection through BeanUtils, so the value can move between this
 * object and a row.
 */
package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TCounter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int counterId;
    public int originId = 0;
    public String counterName;
    public String counterOid;
    public String counterField;
    /**
     * Stays at -99999 until setValue assigns a value read from a row.
     */
    public long counterValue = -99999;
    public boolean deleted;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp counterDate;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateCounterDate(){
		counterDate = new Timestamp(new Date().getTime());
	}

	public void updateTimestamp(){
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the current and given timestamps; recordTimestamp must already be set.
	 */
	public void updateMaxTimestamp(Timestamp timestamp){
		if(recordTimestamp.before(timestamp)){
			recordTimestamp = timestamp;
		}
	}

	/**
	 * Syncs when forced, when either timestamp is missing, or when the record is strictly newer. A
	 * record at 10:05 against a sync at 10:00 gives true, and equal times give false.
	 */
	public boolean needsSync(boolean force, Timestamp syncTimestamp) {
		if(force)
			return true;
		if(syncTimestamp == null)
			return true;
		if(recordTimestamp == null)
			return true;
		if(recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;
		
		return false;
	}

	public void setRowValue(TCounterRow counter, long value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		BeanUtils.setProperty(counter, this.counterField, value);
	}

	public void setValue(TCounterRow counter) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		// The named row field must hold a long, because the reflected value is cast to Long.
		this.counterValue = (Long)BeanUtils.getProperty(counter, this.counterField);
	}

	public long getRowValue(TCounterRow counter) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		return (Long)BeanUtils.getProperty(counter, this.counterField);
	}

	/**
	 * Copies only the name and field name, so the clone has id 0 and value -99999 and no
	 * timestamps.
	 */
	public TCounter smallClone() {
		TCounter r = new TCounter();
		
		r.counterName = counterName;
		r.counterField = counterField;
		
		return r;
	}
}
