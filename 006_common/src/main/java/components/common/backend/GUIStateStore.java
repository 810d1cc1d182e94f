/*
 * Holds per-user GUI key/value state in a concurrent map from user name to that user's
 * GUIStateRecords, and persists it as one XML file in a given directory. setProperty applies
 * changes and sets a dirty flag. save writes only when that flag is set, first rotating backups
 * (at most five versions), then clears it. load reads the file, falls back to a backup on a read
 * or parse failure, and to an empty store when neither gives a result.
 */
package components.common.backend;

import components.base.config.FileBackupVersions;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class GUIStateStore  extends FileBackupVersions{
	@XmlElement
	public Map<String, GUIStateRecords> storeData;
	/**
	 * Set by setProperty and cleared only after save has written the file; a freshly constructed
	 * store starts clean.
	 */
	private boolean dirty = false;
	
	private final static int maxVersions = 5;
	private final static String fileName = "guiStates";
	
	public GUIStateStore() {
		storeData = new ConcurrentHashMap<String, GUIStateRecords>();
	}
	
	public void setProperty(String user, String key, String value) throws InterruptedException{
		GUIStateRecord record = null;
		GUIStateRecords recordEntry;
		//get or create user storage
		if (!storeData.containsKey(user)) {
			recordEntry = new GUIStateRecords();
			dirty = true;
		} else {
			recordEntry =  storeData.get(user);
		}
		//get key or create key record
		record = recordEntry.getByName(key);
		if (record == null) {
			record = new GUIStateRecord();
			record.name = key;
			record.value = value;
			recordEntry.add(record);
			dirty = true;
		} else {
			// Writing the same value again leaves the flag untouched, so repeated identical calls
			// cause no save.
			if (!record.value.equals(value)) {
				record.value = value;
				dirty = true;
			}
		}
		// store user store
		if (dirty) {
			// A new user's list reaches the map only here; since creating it set dirty, it is
			// always stored.
			storeData.put(user, recordEntry);
		}
	}
	
	public GUIStateRecords getUserStates(String user) {
		if (storeData.containsKey(user)) {
			return storeData.get(user);
		}
		// An unknown user gets a fresh list that is not put into the map, so adding to it does not
		// register the user.
		return new GUIStateRecords();
	}
	
	public synchronized void save(String path) throws XMLStreamException, IOException {
		if (!dirty) {
			return;
		}
		createBackup(path, fileName, "xml", maxVersions);
		String file = path + "/" + fileName + ".xml";
		XMLMapper.toXMLFileBuffered(this, file, 65536);
		dirty = false;
	}
	
	public static GUIStateStore load(String path) throws IOException {
		GUIStateStore store = null;
		String file = path + "/" + fileName + ".xml";
		if ( !FileUtils.exists(file)) {
			return new GUIStateStore();
		}
		try {
			store = XMLMapper.fromXMLFile(file, GUIStateStore.class);
		} catch (XMLStreamException | IOException e) {
			// loadBackup is tried only when the main file exists but cannot be read or mapped.
			store = loadBackup(path, fileName, "xml", maxVersions, GUIStateStore.class);
			if (store == null) {
				store = new GUIStateStore();
			}
		} 
		return store;
	}
}
