/*
 * Holds one user's login record: credentials, permission flags, license and support status, and
 * two id lists stored as JSON-style array strings. The group and agent helpers parse those strings
 * into lists, rebuild them on add and remove, and render them as quoted SQL IN lists. needsSync
 * and the timestamp helpers decide whether the record must be synchronized. buildChangesList,
 * buildAddDeleteList and syncPropertyChanges compare this instance with another copy through
 * ObjectChangesList.
 */
package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class UserLogin extends ReadWriteLockObject {

	public String userId;

	public String contactId;

	@ObjectPropertyChange
	public String userLogin;

	@ObjectPropertyChange
	public String userPassword;

	@ObjectPropertyChange
	public boolean manageAgents = true;

	@ObjectPropertyChange
	public boolean manageUsers = true;

	@ObjectPropertyChange
	public boolean manageDevices = true;

	@ObjectPropertyChange
	public boolean manageConfig = true;

	@ObjectPropertyChange
	public boolean manageNotifications = true;

	@ObjectPropertyChange
	public boolean manageSupplies = true;

	@ObjectPropertyChange
	public boolean monitorDevices = true;

	@ObjectPropertyChange
	public boolean viewStatistics = true;

	@ObjectPropertyChange
	public boolean useServiceModule = true;
	
	@ObjectPropertyChange
	public boolean autoManager = false;

	@ObjectPropertyChange
	public boolean autoMonitor = false;

	@ObjectPropertyChange
	public boolean hideElements = false;
	
	@ObjectPropertyChange
	public boolean useSoapService = true;
	
	@ObjectPropertyChange
	public boolean writeAccess = true;
	
	@ObjectPropertyChange
	public boolean editDeviceBasicdata = false;

	// json [id,...]
	@ObjectPropertyChange
	public String assignedGroups = "[]";
	
	// json [id,...]
	public String assignedAgents = "[]";
	
	/**
	 * When true, getAgentInClause returns an empty string, so no agent restriction is built.
	 */
	public boolean serverMode = false;
	
	public boolean isFlat = false;

	public boolean isLicenseInvalid = false;

	public boolean externalInterfaceEnabled = false;
	
	public boolean isSupportInvalid = false;

	public boolean isSupportOut = false;

	public boolean isLicenseOut = false;	

	public boolean canChangeNetwork = false;
		
	public String deviceWebProtocol = "http";
	
	public String supportUntil = "";

	public String licenseUntil = "";
	
	public int loginType = 0;

	public String passwordTarget;

	/**
	 * Marked XmlTransient, as is twoPassPwdTryCount, so neither is written by XML binding.
	 */
	@XmlTransient
	public String twoPassPwd = "";
	
	@XmlTransient
	public int twoPassPwdTryCount = 0;
	
	/**
	 * Compared against the server pull time in needsSync; while it is null, the record always
	 * needs sync.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	public UserLogin() {
		super();
	}

	public void updateContactId(String id) {
		contactId = id;
	}

	public void updateUserId(String id) {
		userId = id;
	}

	@Override
	public String getLogId() {
		return ": " + userId;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the stored and given timestamps; a null stored value is always replaced.
	 */
	public void updateMaxTimestamp(Timestamp ts) {
		if(recordTimestamp == null || recordTimestamp.before(ts)) {
			recordTimestamp = ts;
		}
	}
	
	/**
	 * The checks run in order: forced, no server pull time, no local timestamp, or a local
	 * timestamp newer than the pull. Any of these returns true before the change list is
	 * consulted. Otherwise listChangesAll decides, keyed by userId and the runtime simple class
	 * name.
	 */
	public boolean needsSync(boolean doForce, ObjectChangesList listChangesAll, Timestamp pullServerTS) throws InterruptedException {
		if(doForce) {
			return true;
		}
		if(pullServerTS == null) {
			return true;
		}
		if(recordTimestamp == null) {
			return true;
		}
		if(recordTimestamp.compareTo(pullServerTS) > 0) {
			return true;
		}
		return listChangesAll.hasChange(this.userId, getClass().getSimpleName());
	}

	/**
	 * Adds id only if it is not already present; a duplicate leaves assignedGroups untouched.
	 * Otherwise the string is rebuilt from the parsed ids plus the new one, e.g. ["a"] plus b
	 * gives ,"a","b", then "a","b" once the leading comma is dropped, then ["a","b"].
	 */
	public void addGroup(String id) {
		boolean result = false;
		List<String> assigned = getGroupIds();
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty0(contactId)) {
				continue;
			}
			if( id.equals(contactId) ) {
				result = true;
				break;
			}
		}
		if( ! result ) {
			// Cleared first because addAssigendId appends to this field rather than returning a
			// value.
			assignedGroups = "";
			for(String contactId : assigned) {
				if(StringUtils.isNullOrEmpty(contactId)) {
					continue;
				}
				addAssigendId( contactId);
			}
			addAssigendId( id);
			// Every append starts with a comma, so the first comma is removed here.
			if(assignedGroups.startsWith(",")) {
				assignedGroups = assignedGroups.substring(1);
			}
			assignedGroups = "[" + assignedGroups + "]";
		}
	}
	
	/**
	 * Builds a parenthesized SQL value list with single quotes doubled, e.g. ids a and o'b give
	 * ('a','o''b'). With no ids, the result is the empty string rather than ().
	 */
	public String getGroupInClause() {
		String result = "";
		List<String> assigned = getGroupIds();
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty(contactId)) {
				continue;
			}
			result += ",'" + contactId.replace("'", "''") + "'";
		}
		if(result.startsWith(",")) {
			result = result.substring(1);
		}
		result = "(" + result + ")";
		if( result.equals("()")) {
			result = "";
		}
		return result;
	}

	/**
	 * Rebuilds the string without any entry equal to id. Removing an absent id still rewrites the
	 * string in normalized form, and an empty result becomes [].
	 */
	public void removeGroup(String id) {
		List<String> assigned = getGroupIds();
		assignedGroups = "";
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty(contactId)) {
				continue;
			}
			if( id.equals(contactId) ) {
				continue;
			}
			addAssigendId( contactId);
		}
		if(assignedGroups.startsWith(",")) {
			assignedGroups = assignedGroups.substring(1);
		}
		assignedGroups = "[" + assignedGroups + "]";
	}

	private void addAssigendId(String id) {
		assignedGroups += ",\"" +id + "\"";
	}

	/**
	 * Parses by stripping all brackets, splitting on commas and removing quotes: ["a","b"] yields
	 * a and b, and [] yields an empty list.
	 */
	@JsonIgnore
	public List<String> getGroupIds() {
		List<String> list = new ArrayList<>();
		String cont = assignedGroups.replace("[", "").replace("]", "");
		String [] gr = cont.split(",");
		for(String contactId : gr ) {
			if(StringUtils.isNullOrEmpty0(contactId)) {
				continue;
			}
			list.add(contactId.replace("\"", ""));
		}
		return list;
	}


	/**
	 * Looks only at the text between the brackets, so [] and [ ] both count as having no groups.
	 */
	@JsonIgnore
	public boolean hasGroups() {
		String cont = assignedGroups.replace("[", "").replace("]", "").trim();
		return !StringUtils.isNullOrEmpty(cont); 
	}

	/**
	 * Searches the raw string for the quoted id without parsing it, e.g. hasGroup("a") looks for
	 * "a" including its quotes.
	 */
	@JsonIgnore
	public boolean hasGroup(String id) {
		return assignedGroups.contains("\"" + id + "\"");
	}

	/**
	 * Uses the same algorithm as addGroup, applied to assignedAgents through addAgentId.
	 */
	public void addAgent(String id) {
		boolean result = false;
		List<String> assigned = getAgentIds();
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty0(contactId)) {
				continue;
			}
			if( id.equals(contactId) ) {
				result = true;
				break;
			}
		}
		if( ! result ) {
			assignedAgents = "";
			for(String contactId : assigned) {
				if(StringUtils.isNullOrEmpty(contactId)) {
					continue;
				}
				addAgentId( contactId);
			}
			addAgentId( id);
			if(assignedAgents.startsWith(",")) {
				assignedAgents = assignedAgents.substring(1);
			}
			assignedAgents = "[" + assignedAgents + "]";
		}
	}
	
	/**
	 * Produces the same output as getGroupInClause, but for agent ids, except that serverMode
	 * returns an empty string at once.
	 */
	public String getAgentInClause() {
		if(this.serverMode) {
			return "";
		}
		String result = "";
		List<String> assigned = getAgentIds();
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty(contactId)) {
				continue;
			}
			result += ",'" + contactId.replace("'", "''") + "'";
		}
		if(result.startsWith(",")) {
			result = result.substring(1);
		}
		result = "(" + result + ")";
		if( result.equals("()")) {
			result = "";
		}
		return result;
	}

	public void removeAgent(String id) {
		List<String> assigned = getAgentIds();
		assignedAgents = "";
		for(String contactId : assigned) {
			if(StringUtils.isNullOrEmpty(contactId)) {
				continue;
			}
			if( id.equals(contactId) ) {
				continue;
			}
			addAgentId( contactId);
		}
		if(assignedAgents.startsWith(",")) {
			assignedAgents = assignedAgents.substring(1);
		}
		assignedAgents = "[" + assignedAgents + "]";
	}

	private void addAgentId(String id) {
		assignedAgents += ",\"" +id + "\"";
	}

	@JsonIgnore
	public List<String> getAgentIds() {
		List<String> list = new ArrayList<>();
		String cont = assignedAgents.replace("[", "").replace("]", "");
		String [] gr = cont.split(",");
		for(String contactId : gr ) {
			if(StringUtils.isNullOrEmpty0(contactId)) {
				continue;
			}
			list.add(contactId.replace("\"", ""));
		}
		return list;
	}

	@JsonIgnore
	public boolean hasAgents() {
		String cont = assignedAgents.replace("[", "").replace("]", "").trim();
		return !StringUtils.isNullOrEmpty(cont); 
	}

	@JsonIgnore
	public boolean hasAgent(String id) {
		return assignedAgents.contains("\"" + id + "\"");
	}	

	/**
	 * Compares origObject with this instance through ObjectChangesList, keyed by this record's
	 * userId field; the userId parameter is passed along separately.
	 */
	public ObjectChangesList buildChangesList(UserLogin origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(this.userId, origObject, this, userId);
	}

	/**
	 * Diffs group membership only. Ids present here but not in origObject become add entries, and
	 * ids only in origObject become delete entries, each under the property name assignedGroups.
	 * Each ObjectChange gets the userId parameter, not the field.
	 */
	public ObjectChangesList buildAddDeleteList(UserLogin origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList changes = new ObjectChangesList();
		for(String groupId : getGroupIds()) {
			if( ! origObject.hasGroup(groupId)) {
				ObjectChange objectChange = new ObjectChange(userId, groupId, "assignedGroups", "add", null);
				changes.add(objectChange);
			}
		}
		for(String groupId : origObject.getGroupIds()) {
			if( ! hasGroup(groupId)) {
				ObjectChange objectChange = new ObjectChange(userId, groupId, "assignedGroups", "delete", null);
				changes.add(objectChange);
			}
		}
		return changes;
	}

	/**
	 * Hands each side's latest changes for its own record to
	 * ObjectChangesList.syncPropertyChanges, looked up by that side's userId and the class name
	 * UserLogin.
	 */
	public boolean syncPropertyChanges(UserLogin origObject, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		
		return ObjectChangesList.syncPropertyChanges(origObject
				, origChangeList.getMaxChanges(origObject.userId, UserLogin.class.getSimpleName())
				, this
				, changedChangeList.getMaxChanges(this.userId, UserLogin.class.getSimpleName()));
	}
	
	/**
	 * Copies the fields onto a new instance with BeanUtils. If copying throws, the exception is
	 * dropped and the new object is returned as it stands.
	 */
	@Override
	public UserLogin clone() {
		UserLogin login = new UserLogin();
		try {
			BeanUtils.copyObject(this, login);
		} catch (IllegalAccessException | NoSuchFieldException e) {
		}
		return login;
	}
	
	/**
	 * Returns true when any of the eight listed flags is set; manageConfig, writeAccess and the
	 * auto flags do not count.
	 */
	public boolean hasGUIRights() {
		boolean result = false;
		result |= this.manageAgents;
		result |= this.manageUsers;
		result |= this.manageDevices;
		result |= this.manageNotifications;
		result |= this.manageSupplies;
		result |= this.monitorDevices;
		result |= this.viewStatistics;
		result |= this.useServiceModule;
		return result;
	}
}
