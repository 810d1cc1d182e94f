package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.net.IPRange;
import components.common.net.IPv4Range;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Class IpRange.
 *
 */
@XmlRootElement
@StoreMapper.Entity
public class IpRange  extends ReadWriteLockObject {

	/** The ip range. */
	@JsonIgnore
	private IPRange ipRange = null;
	
	public String groupId;
	
	public String rangeId;
	
	public String fromIp;
	
	public String toIp;
	
	/** The record timestamp. */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	@JsonIgnore
	public Timestamp recordTimestamp;
	  
	public IpRange() {
		
	}
	
	  /**
	 * Instantiates a new ip range.
	 *
	 * @param range the from ip-to ip format
	 */
	public IpRange(String range){
		  String[] rangeSplit = range.split("-");
		  fromIp = rangeSplit[0];
		  toIp = rangeSplit[1];
		  
		  fromIp = fromIp.trim();
		  toIp = toIp.trim();
	  }
	
	  /**
  	 * Instantiates a new ip range.
  	 *
  	 * @param from the start ip
  	 * @param to the end ip
  	 */
  	public IpRange(String from, String to){
		  fromIp = from;
		  toIp = to;
		  
		  this.fromIp = fromIp.trim();
		  this.toIp = toIp.trim();
	  }

	  /**
  	 * Gets the range as an object.
  	 *
  	 * @return the range, parsed once and cached
  	 */
  	@XmlTransient
	  public IPRange getRange(){
		  if(ipRange == null)
			  ipRange = new IPv4Range(this.fromIp, this.toIp);
			  
		  return ipRange;
	  }
	  
	  
	  /**
	 * Checks if is in range.
	 *
	 * @param ip the ip
	 * @return true, if is in range
	 */
	public boolean isInRange(String ip){
		  return this.getRange().contains(ip);
	  }
	  
	  /**
	 * Update timestamp.
	 */
	public void updateTimestamp(){
		  this.recordTimestamp = new Timestamp((new Date()).getTime());
	  }
	  
	  /**
  	 * Update max time stamp.
  	 *
  	 * @param timestamp the time stamp from the other
  	 */
  	public void updateMaxTimestamp(Timestamp timestamp){
		  if (this.recordTimestamp.before(timestamp))
          this.recordTimestamp = timestamp;
	  }
}
