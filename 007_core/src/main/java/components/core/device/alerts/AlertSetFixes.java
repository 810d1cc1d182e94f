/*
 * Static routines that bring stored alert configuration up to a required baseline: alert handling
 * sets, one alert filter set per manufacturer, and an HP alert location set. Each block looks up a
 * set by id or manufacturer key and, if it is absent, builds and fills a new one. If the set
 * exists, a block may instead check one marker entry and append the entries tied to it. Changed
 * sets get a new timestamp before being saved to a path taken from the system config, so a second
 * run finds the marker entries and skips those blocks.
 */
package components.core.device.alerts;

import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IConfigHandler;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class AlertSetFixes {

	/**
	 * Makes sure every handling set has a rule for alert code 0, then makes sure a "Toshiba" set
	 * exists at version 2. A stored Toshiba set with version 1 is thrown away and rebuilt. A set
	 * with any other version is kept and only gets entry 1137 if that entry is missing.
	 */
	public static void fixAlertSets(IAlertHandler alertHandler, 
			IConfigHandler configHandler) throws XMLStreamException, IOException {
		// ist für alle Sets die Regel für Alert Code 0 enthalten? wenn nicht - ergänzen und speichern

		for (AlertHandlingSet set : alertHandler.getAlertHandlingSets()) {
			// A null result means the set has no rule for code 0 yet. Only sets that lack it are
			// changed and written back, so sets that already have it are left untouched on disk.
			AlertHandlingEntry e = set.getByAlertCode(0);
			if (e == null) {
				e = new AlertHandlingEntry();
				e.alertCode = 0;
				e.alertHandlingMethod = 1;
				set.add(e);
				// Each set is saved right after its own entry is added, so one failing save leaves
				// the earlier sets already updated. Only the set's entries change here, not the
				// collection being looped over.
				set.save(configHandler.getSystemConfig().getAlertSetsPath());
			}
		}

		// check for Toshiba
		AlertHandlingSet setFound = alertHandler.getAlertHandlingSets().getById("Toshiba");
		if (setFound != null) {
			// Example: a stored Toshiba set with version 1 falls through to the rebuild below with
			// setFound null. A set with version 2 goes to the else branch and is only patched.
			if (setFound.version == 1) {
				// The old set is removed first so that the rebuilt set, added at the end under the
				// same id, does not sit beside it.
				alertHandler.getAlertHandlingSets().remove(setFound); // die wird überschrieben
				setFound = null;
			}
		}
		if (setFound == null) {
			AlertHandlingSet set = new AlertHandlingSet();
			// The default entries go in first, and the four Toshiba-specific entries are appended
			// after them.
			alertHandler.getAlertHandlingSets().buildDefaultEntries(set);
			set.isPublic = true;
			set.setId = "Toshiba";
			set.setName = "Toshiba";
			set.version = 2;
			
			// These entries are appended straight to set.entries. Codes 1131, 1141 and 5074 share
			// one description and all create a ticket for recipient 1.
			AlertHandlingEntry entry = new AlertHandlingEntry();
			entry.alertCode = 1131;
			entry.alertDescription = "Zeit für periodische Wartung";
			entry.alertHandlingMethod = 2;
			entry.ticketRecipient = 1;
			entry.createTicket = true;
			set.entries.add(entry);
			
			entry = new AlertHandlingEntry();
			entry.alertCode = 1141;	
			entry.alertDescription = "Zeit für periodische Wartung";
			entry.alertHandlingMethod = 2;
			entry.ticketRecipient = 1;
			entry.createTicket = true;
			set.entries.add(entry);

			entry = new AlertHandlingEntry();
			entry.alertCode = 5074;
			entry.alertDescription = "Zeit für periodische Wartung";
			entry.alertHandlingMethod = 2;
			entry.ticketRecipient = 1;
			entry.createTicket = true;
			set.entries.add(entry);

			entry = new AlertHandlingEntry();
			entry.alertCode = 1137;
			entry.alertDescription = "Toner Kartusche bereitstellen";
			entry.alertHandlingMethod = 2;
			// Unlike the three entries above, 1137 is handled with method 2 but does not create a
			// ticket.
			entry.createTicket = false;
			entry.ticketRecipient = 1;
			set.entries.add(entry);
			
			// The timestamp is set before saving so the written file carries it.
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertSetsPath());
			// The set joins the collection only after a successful save. If save throws, a
			// version-1 set removed above is no longer in the collection either.
			alertHandler.getAlertHandlingSets().add(set);
		}
		else {
			// ins Array und Speichern ergänzen
			if (setFound.getByAlertCode(1137) == null) {
				// The patch path repeats the 1137 entry from the rebuild exactly, so patched and
				// rebuilt sets agree on this code.
				AlertHandlingEntry entry = new AlertHandlingEntry();
				entry.alertCode = 1137;
				entry.alertDescription = "Toner Kartusche bereitstellen";
				entry.alertHandlingMethod = 2; 
				entry.createTicket = false;
				entry.ticketRecipient = 1;
				setFound.entries.add(entry);
				setFound.updateTimestamp();
				setFound.save(configHandler.getSystemConfig().getAlertSetsPath());
			}
		}

	}
	
	/**
	 * Ensures filter sets for KYOCERA, RICOH, NRG, INFOTEC, CANON and XEROX, in that order, all
	 * saved to the alert filter path. KYOCERA, RICOH, NRG and INFOTEC also get missing entries
	 * added to an existing set. CANON and XEROX are only created when absent and are never
	 * patched.
	 */
	public static void buildAlertFilters(IAlertHandler alertHandler, 
			IConfigHandler configHandler) throws XMLStreamException, IOException {
		// je Hersteller: Filterset anlegen, falls nicht vorhanden, sonst fehlende Einträge ergänzen
				
		AlertFilterSet set = alertHandler.getAlertFilterSets().get("KYOCERA");
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "KYOCERA";
			// The new set is registered in the collection before it is filled, so the collection
			// holds this same object as entries are added.
			alertHandler.getAlertFilterSets().add(set);

			// All six KYOCERA filter texts map to alert code 30 with the store method.
			AlertFilterEntry e = new AlertFilterEntry();
			e.filterText = "F040";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "F339";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "F33C";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "F46F";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "F349";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "F183";
			e.alertCode = 30;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}
		else {
			// F183 is the only entry checked on an existing set. A KYOCERA set that lacks F183
			// gets just that one entry, and the other five are not checked.
			if (set.getByFilter("F183") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "F183";
				e.alertCode = 30;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}

		}
	    
		// RICOH entries all use alert code 1: two ignored texts, two stored and two with the
		// notify method.
		set = alertHandler.getAlertFilterSets().get("RICOH");
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "RICOH";
			alertHandler.getAlertFilterSets().add(set);

			AlertFilterEntry e = new AlertFilterEntry();
			e.filterText = "{10003}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "{10033}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40137}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40100}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{40082}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{30400}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}
		else {
			// Only {40137} is looked up, but both {40137} and {40100} are added. This assumes the
			// two are always present or absent together.
			if (set.getByFilter("{40137}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{40137}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{40100}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
			// The three notify entries here are not part of the new-set branch above. Trace: the
			// first run creates RICOH with six entries. The second run finds {40137} and skips
			// that block, then finds no {30440} and appends {30440}, {30427} and {30426}. A third
			// run changes nothing.
			if (set.getByFilter("{30440}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{30440}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30427}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30426}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				set.updateTimestamp();
				// Each patch block saves on its own, so an existing set missing both markers is
				// written twice in one call.
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
		}
		
		// NRG: gleiche Filter wie RICOH
		set = alertHandler.getAlertFilterSets().get("NRG");
		// The new set and both patch blocks use the same texts, codes and methods as RICOH, so
		// these sets stay in step with it.
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "NRG";
			alertHandler.getAlertFilterSets().add(set);

			AlertFilterEntry e = new AlertFilterEntry();
			e.filterText = "{10003}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "{10033}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40137}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40100}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{40082}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{30400}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}
		else {
			// Same marker check as for RICOH: {40137} stands for both stored entries.
			if (set.getByFilter("{40137}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{40137}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{40100}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
			// As with RICOH, a freshly created NRG set gets these three notify entries on the next
			// run.
			if (set.getByFilter("{30440}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{30440}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30427}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30426}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
		}
	
		// INFOTEC: exakt wie NRG
		set = alertHandler.getAlertFilterSets().get("INFOTEC");
		// INFOTEC is filled and patched exactly like NRG.
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "INFOTEC";
			alertHandler.getAlertFilterSets().add(set);

			AlertFilterEntry e = new AlertFilterEntry();
			e.filterText = "{10003}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.filterText = "{10033}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.ignore.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40137}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "{40100}";
			e.alertCode = 1;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{40082}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			e = new AlertFilterEntry();
			e.alertCode = 1;
			e.filterText = "{30400}";
			e.filterMethod = AlertFilterMethods.notify.getValue();
			set.add(e);
			
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}
		else {
			// The marker {40137} controls both stored entries, as in the two blocks above.
			if (set.getByFilter("{40137}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{40137}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{40100}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.store.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
			// The marker {30440} controls all three notify entries, so a set with only some of
			// them is not completed.
			if (set.getByFilter("{30440}") == null) {
				AlertFilterEntry e = new AlertFilterEntry();
				e.filterText = "{30440}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30427}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				e = new AlertFilterEntry();
				e.filterText = "{30426}";
				e.alertCode = 1;
				e.filterMethod = AlertFilterMethods.notify.getValue();
				set.add(e);

				set.updateTimestamp();
				set.save(configHandler.getSystemConfig().getAlertFilterPath());
			}
		}
	
		// CANON gets a single store entry for alert code 2. With no else branch, an existing CANON
		// set is never patched.
		set = alertHandler.getAlertFilterSets().get("CANON");
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "CANON";
			alertHandler.getAlertFilterSets().add(set);

			AlertFilterEntry e = new AlertFilterEntry();
			e.filterText = "";
			e.alertCode = 2;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}

		// With no else branch, an existing XEROX set is left as it is.
		set = alertHandler.getAlertFilterSets().get("XEROX");
		if (set == null) {
			set = new AlertFilterSet();
			set.manufacturer = "XEROX";
			alertHandler.getAlertFilterSets().add(set);

			AlertFilterEntry e = new AlertFilterEntry();
			// The same filter text "078-" is stored twice, once for alert code 12 and once for
			// alert code 13.
			e.filterText = "078-";
			e.alertCode = 12;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);

			e = new AlertFilterEntry();
			e.filterText = "078-";
			e.alertCode = 13;
			e.filterMethod = AlertFilterMethods.store.getValue();
			set.add(e);
			
			set.updateTimestamp();
			set.save(configHandler.getSystemConfig().getAlertFilterPath());
			alertHandler.getAlertFilterSets().add(set);
		}
		
	}

	
	/**
	 * Unlike the two methods above, this one takes no handler arguments and works on the static
	 * AlertLocations collection. An existing HP set is never patched.
	 */
	public static void buildAlertLocations() throws XMLStreamException, IOException {

		// HP-Locationset anlegen, falls nicht vorhanden
		AlertLocationSet set = AlertLocations.getAlertLocationSets().get("HP");
		if (set == null) { 
			set = new AlertLocationSet();
			set.manufacturer = "HP";
			AlertLocations.getAlertLocationSets().add(set);
			
			// The four entries cover alert codes 1101 and 1104, each paired with locations 10349
			// and 10350, all using the useAlertIndex method.
			AlertLocationEntry e = new AlertLocationEntry();
			e.filterText = "";
			e.alertLocation = 10349;
			e.alertCode = 1101;
			e.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
			set.add(e);
			
			e = new AlertLocationEntry();
			e.filterText = "";
			e.alertCode = 1101;
			e.alertLocation = 10350;
			e.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
			set.add(e);

			e = new AlertLocationEntry();
			e.filterText = "";
			e.alertCode = 1104;
			e.alertLocation = 10349;
			e.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
			set.add(e);
			
			e = new AlertLocationEntry();
			e.filterText = "";
			e.alertCode = 1104;
			e.alertLocation = 10350;
			e.locationMethod = AlertLocationMethods.useAlertIndex.getValue();
			set.add(e);
			
			// Only the timestamp is refreshed here. This block writes nothing to a path.
			set.updateTimestamp();
		}
		
	}
	
	
}
