/*
 * Supplies German text for the localizer base type that this class extends. The constructor
 * assigns each inherited message field a German string. Many of these strings are
 * java.util.Formatter patterns, so a caller must pass arguments in the order and types their
 * placeholders require. translateDefaults separately maps a small fixed set of English default
 * names to German and returns every other input as it is. The class keeps no other state, so an
 * instance is ready as soon as the constructor returns.
 */
package components.core.locale;

/**
 * Sprach Ressource - Klasse für Deutsch
 * 
 */
public class RestLocalizer_DE extends RestLocalizer {

	/**
	 * All work happens here, by overwriting fields inherited from the base type. The assignments
	 * are independent of each other, so their order does not matter. A field the base type
	 * declares but this constructor never assigns keeps whatever value the base type gave it.
	 */
	public RestLocalizer_DE() {

		empty = "leer";
		low = "fast leer";
		// This message uses a plain newline (\n), not the <br> tag used elsewhere, so the line
		// break only shows where the text is displayed as plain text.
		oldConfigSetVersion = "Die importierte Konfigset Version ist nicht auf dem aktuellen Stand.\n"
				+ " Um immer alle Informationen zu Übertragen sollten Sie Ihr Konfigset aktualisieren.";
		incompatibleConfigSetVersion = "Diese Konfigset Version ist nicht mit dieser Agentversion kompatibel, und kann nicht importiert werden.";
		// The doubled percent sign (%%) prints one literal '%'. Worked example:
		// String.format(orderString, "Toner", 15, 20) gives "…von Toner beträgt 15%. Damit ist sie
		// am bzw. unter dem Schwellenwert von 20%." The two %d slots need integer types, or
		// Formatter throws IllegalFormatConversionException.
		orderString = "Die aktuelle Restkapazität von %s beträgt %d%%. Damit ist sie am bzw. unter dem Schwellenwert von %d%%.";
		orderReach = "Das Ende der Gebrauchsdauer wird voraussichtlich am %s erreicht sein.";
		// This uses the same %s then %d order as orderString but has no threshold slot. Passing
		// the three orderString arguments here is harmless, because Formatter ignores surplus
		// arguments.
		orderManual = "Die aktuelle Restkapazität von %s beträgt %d%%. Die Bestellung wurde manuell ausgelöst.";
		// The <br> tag becomes a line break only where the text is rendered as HTML. In a
		// plain-text view it shows up literally.
		suppliesUpdateRunning = "Es wird bereits ein Artikelstamm Update durchgeführt.<br>Bitte versuchen Sie es später erneut.";
		backupSuccess = "Backup erfolgreich durchgeführt";
		// The single %s receives the path that was rejected.
		invalidRestCall = "Ungültiger REST Service Pfad: %s";
		noRecipients = "Keine Empfänger hinterlegt";
		machineSupplier = "Lieferant";
		machineAllGroups = "alle Maschinen Gruppen";
		machineNoGroups = "nicht melden";
		machineServiceGroup = "Service Gruppe";
		machineSupplyGroup = "VBM Gruppe";
		machineManagerGroup = "Betreuer Gruppe";
		machineServiceSupplyGroup = "Service + VBM Gruppe";
		machineServiceManagerGroup = "Service + Betreuer Gruppe";
		machineSupplyManagerGroup = "VBM + Betreuer Gruppe";
		machineNotPartOfDevicelist = "Die Maschine kann nicht gespeichert werden, weil sie nicht Bestandteil der aktuellen Maschinenliste ist.";
		systemDefault = "System Einstellung";
		systemGroupDefault = "System/Gruppen Einstellung";
		none = "keine";
		noGroup = "keine Gruppe";
		all = "alle";
		allManufacturers = "alle Hersteller";
		allModels = "alle Modelle";
		syncSuccess = "Agent Synchronisierung erfolgreich durchgeführt";
		syncRequested = "Vollständiger Upstream Sync beim Agent angefordert";
		remoteCmdRequested = "Remotekommando beim Agent angefordert";
		syncFailed = "Agent Synchronisierung fehlgeschlagen";
		// The syncError fields have no shared formatting. Some take one %s for the server, and
		// syncError407 takes no argument at all. Each field must be formatted with the arguments
		// its own text expects.
		syncError302 = "Der Server: %s akzeptiert keine http Verbindung.";
		syncError403 = "Authenifizierungsfehler beim Senden der Agentdaten an Server: %s";
		syncError406 = "Dieser Agent hat keine Erlaubnis Agentdaten an Server: %s zu senden";
		syncError407 = "Der eingestellte Proxyserver erfordert eine Autentifizierung.";
		syncError408 = "Auf dem Server: %s wurde die Verarbeitung der Agentdaten aufgrund des hohen Serverloads abgebrochen.";
		syncError410 = "Auf dem Server: %s konnte das Angeforderte Object nicht mehr gefunden werden";
		syncError500 = "Auf dem Server: %s ist bei der Verarbeitung der Agentdaten ein Fehler aufgetreten.";
		// The order is server first (%s), then the numeric code (%d). Worked example: passing
		// "srv", 418 gives "Der Server: srv hat einen unbekannten Fehlercode: 418 zurückgegeben."
		// Swapping the two arguments throws, because %d rejects a String.
		syncErrorDefault = "Der Server: %s hat einen unbekannten Fehlercode: %d zurückgegeben.";
		syncMailFailed = "Mailversand an Server fehlgeschlagen";
		syncMailError403 = "Authenifizierungsfehler beim Senden der Agentmails an Server: %s";
		syncMailError406 = "Dieser Agent hat keine Erlaubnis eMails an Server: %s zu senden";
		syncMailError408 = "Auf dem Server: %s ist bei der Verarbeitung der Agentmails aufgrund des hohen Serverloads abgebrochen.";
		syncMailError500 = "Auf dem Server: %s ist bei der Verarbeitung der Agentmails ein Fehler aufgetreten.";
		totalMono = "S/W";
		totalColor = "Farbe";
		printerMono = "Drucke S/W";
		printerColor = "Drucke Farbe";
		copierMono = "Kopien S/W";
		copierColor = "Kopien Farbe";
		faxMono = "Fax S/W";
		fax = "Fax";
		faxColor = "Fax Farbe";
		scannerTotal = "Scans";
		duplex = "Duplex";
		stapples = "Heftungen";
		noData = "keine Daten gefunden";
		noLicense = "Keine Lizenz verfügbar";
		licenseDeactivated = "Lizenzbenutzung deaktiviert";
		// Network Scanner
		startUpdate = "Aktualisiere Netzwerkgeräte ....";
		// Both slots are %d, the count of printers or MFPs first and the count of other devices
		// second. Swapping them still formats without error but silently reverses the meaning.
		endUpdate = "Aktualisierung der Netzwerkgeräte abgeschlossen. Es wurden %d Drucker/Mfps und %d als andere Geräte identifiziert.";
		// The %,d flag adds grouping separators, using the symbol of the formatter's locale.
		// Worked example: 65536 formats as "65.536" under a German locale and as "65,536" under an
		// English one.
		startIP4Search = "Suche nach IPv4 Geräten im Bereich: %s - %s -> %,d Adressen";
		invalidIpRange = "Ungültiger IP Bereich gefunden: %s - %s. Bereich wird übersprungen.";
		andIP4Search = "und im Bereich: %s - %s -> %,d Adressen";
		// This mixes %,d for the total address count with a plain %d for the thread count. Only
		// the first number gets grouping separators.
		totalIP4Search = "Gesamtanzahl Adressen %,d. Verwende %d Threads für die Suche.";
		endIP4Search = "Suche nach IPv4 Geräten abgeschlossen";
		endIP4Range = "Suchanfragen nach IPv4 Geräten im Bereich: %s - %s vollständig gestartet";
		abortIP4Search = "Suche nach IPv4 Geräten wurde abgebrochen!";
		startIP6Search = "Suche nach IPv6 Geräten im Bereich: %s - %s";
		andIP6Search = "und im Bereich: %s - %s";
		endIP6Search = "Suche nach IPv6 Geräten abgeschlossen";
		abortIP6Search = "Suche nach IPv6 Geräten wurde abgebrochen!";
		// The two %s slots are joined by a literal slash in the output.
		deviceFound = "Netzwerkgerät gefunden: %s/%s";
		deviceAdded = "Gerät hinzugefügt: %s";
		deviceDeleted = "Gerät gelöscht: %s";
		deviceNotAccessible = "Gerät %s nicht erreichbar seit %s";
		// This message needs five %s arguments in this order: device, old serial number, old MAC,
		// new serial number, new MAC. If fewer are supplied, Formatter throws
		// MissingFormatArgumentException.
		deviceValidation = "Gerät %s konnte nicht geprüft werden: Seriennummer %s / MAC %s geändert in Seriennummer %s / MAC %s";
		// The level arguments here are %s, not %d, so any value type prints, including formatted
		// strings. Only the trailing page count must be an integer.
		inconsistentLevelDown = "Inkonsistenter Füllstandsabfall von %s von %s auf %s nach %d Seiten";
		inconsistentLevelUp = "Inkonsistenter Füllstandsanstieg von %s von %s auf %s";
		// The three suppression messages that follow (orderSuppressed, packOrderSuppressed,
		// changeSuppressed) share one slot order: item, then expected pages, then printed pages.
		orderSuppressed = "Bestellung von %s unterdrückt: %d Seiten erwartet, %d Seiten gedruckt";
		packOrderSuppressed = "Paketbestellung von %s unterdrückt: %d Seiten erwartet, %d Seiten gedruckt";
		changeSuppressed = "Wechsel von %s unterdrückt: %d Seiten erwartet, %d Seiten gedruckt";
		changeSuppressedNoOrder = "Wechsel von %s ohne Bestellung unterdrückt: %d Seiten erwartet, %d Seiten gedruckt";
		// This takes four %s arguments arranged as two slash-separated pairs around a dash. The
		// same pattern begins the assignGroup and add… messages below.
		printerFound = "Drucker/MFP erkannt: %s/%s - %s/%s";
		knownPrinterFound = "Bereits bekannter Drucker/MFP erkannt: %s/%s - %s/%s. Weitere SNMP Abfragen werden für dieses Gerät übersprungen.";
		startSearchGroup = "Suche nach Netzwerkgeräten für Gruppe: %s gestartet ...";
		startSearch = "Suche nach Netzwerkgeräten gestartet ...";
		endSearch = "Suche nach Netzwerkgeräten abgeschlossen. Es wurden %d Drucker/MFPs und %d andere Geräte gefunden.";
		scanWait = "Warte auf Abschluss laufender Scans ....";
		scanWaitTask = "Warte auf Abschluss laufender Maschinen Abfragen ....";
		// This takes five %s arguments: the four device and model values, then the group name
		// last.
		assignGroup = "Drucker/MFP: %s/%s Model: %s - %s der Gruppe %s zugewiesen.";
		allreadyScanning = "Es wird bereits eine Netwerksuche durchgeführt.<br>Bitte versuchen Sie es später noch einmal.";
		// The three %d slots are, in order: total found, newly found, and known devices that were
		// not found.
		scanResult = "Netzwerkscan Ergebnis : %d Drucker/MFP gesamt gefunden, %d Drucker/MFP neu gefunden und %d bekannte Drucker/MFP nicht gefunden.";
		addManaged = "Neuen Drucker/MFP: %s/%s Model: %s - %s zu den verwalteten Geräten hinzugefügt.";
		addNoLicense = "Für Drucker/MFP: %s/%s Model: %s - %s ist keine freie Lizenz vorhanden.";
		addUnmanaged = "Neuen Drucker/MFP: %s/%s Model: %s - %s zu den nicht verwalteten Geräten hinzugefügt.";
		addIgnored = "Der Drucker/MFP: %s/%s Model: %s - %s wurde nicht aufgenommen da er zu keiner Gruppe gehört.";
		// This is the only add… message with a fifth %s, which holds the name of the newly created
		// group.
		addGroupCreated = "Für den Drucker/MFP: %s/%s Model: %s - %s wurde die neue Gruppe: %s angelegt.";
		addKnown = "Der Drucker/MFP: %s/%s Model: %s - %s ist bereits aufgenommen.";
		addFailed = "Der Drucker/MFP: %s/%s Model: %s - %s, konnte nicht aufgenommen werden. (Fehler bei Ermittlung der MAC Adresse)";
		addFailedGeneral = "Der Drucker/MFP: %s/%s Model: %s - %s, konnte nicht aufgenommen werden. (Fehler beim Verarbeiten der Maschinendaten)";
		// Notifications
		successCounterNotification = "Zählerstandsbenachrichtigung erfolgreich versendet.";
		failedCounterNotification = "Zählerstandsbenachrichtigung konnte nicht versendet werden.";
		successSuppliesOrder = "VBM Bestellauf erfolgreich durchgeführt.";
		// This string has no placeholders and is returned as written.
		noSuppliesOrder = "VBM Bestellauf erfolgreich durchgeführt, oder es wurden aber keine eMail Empfänger hinterlegt.";
		noOpenSuppliesOrder = "Es sind keine offenen VBM-Bestellung vorhanden.";
		successSuppliesOrderedNotification = "VBM-bestellt Benachrichtigung erfolgreich versendet.";
		noSuppliesOrderedNotification = "Es sind keine offenen VBM-bestellt Benachrichtigung vorhanden.";
		successSuppliesNotification = "VBM-Level Benachrichtigung erfolgreich versendet.";
		noSuppliesNotification = "Keine Maschinen oder Empfänger definiert für VBM-Level Benachrichtigung";
		successSuppliesChangedNotification = "VBM-gewechselt Benachrichtigung erfolgreich versendet.";
		successContingentNotification = "Kontingent Benachrichtigung erfolgreich versendet.";
		successTrayLevelNotification = "TrayLevel Benachrichtigung erfolgreich versendet.";
		noTrayLevelNotification = "Es sind keine offenen TrayLevel Benachrichtigungen vorhanden, oder es wurden keine Empfänger hinterlegt.";
		successCreateRecipientGroups = "Empfängergruppen erfolgreich generiert.";
		successCreateDeviceGroups = "Maschinengruppen erfolgreich generiert.";
		// Maschine tauschen
		successDeviceSwap = "Maschine erfolgreich ausgetauscht";
		successSetupPrintSmart = "Brother Print Smart erfolgreich eingerichtet.";
		successRemovePrintSmart = "Brother Print Smart Einrichtung wurde entfernt.";
		allDevices = "alle Maschinen";
		noNewDevices = "Es wurden keine neuen Maschinen in der Liste gefunden.";
		deviceNotReachable = "Maschine ist nicht erreichbar!!!";
		deviceMacInvalid = "Die Maschine antwortet, hat aber eine abweichende MAC Adresse oder Seriennummer!!!";
		deviceExists = "Die hinzugefügte Maschine existiert bereits";
		unknownAgentId = "Unbekannte AgentId";
		missingAgentId = "Fehlender Parameter: AgentId";
		// Lizenzen
		keyInvalid = "Der erfasste Lizenzschlüssel ist ungültig!";
		keyExists = "Lizenzschlüssel ist bereits vorhanden!";
		keyNotFound = "Lizenz für Aktivierung fehlt!";
		baseKeyNotFound = "Produktschlüssel für Erweiterung nicht gefunden!";
		keyInvalidAgent = "Lizenzschlüssel ist nicht gültig für diesen Agent!";
		keyInvalidType = "Lizenzschlüsseltyp ist ungültig!";
		keyInvalidProduct = "Lizenzschlüssel ist nicht gültig für dieses Produkt!";
		keySuccess = "Lizenzschlüssel erfolgreich hinzugefügt!";
		keyOnlyOnAgent = "Ein MacActivationKey kann nur direkt auf dem Agent eingespielt werden!";
		keyRunOut = "Lizenzschlüssel nicht mehr gültig!";
		licenseAllreadyExists = "Demoschlüssel kann nicht mehr verwendet werden, da bereits eine Lizenz vorhanden ist!";
		snmpSetFailed = "Es konnten nicht alle Werte in der Maschine gesetzt werden.<br>Bitte prüfen Sie die Maschinenkonfiguration.";
		invalidInputFormat = "Die hochgeladene Datei hat nicht das richtige Format!";
		notInterpolated = "Der VBM Level ist nicht interpoliert!!!";
		notOrdered = "Keine aktuelle VBM Bestellung vorhanden!!!";
		notChanged = "Keine aktueller VBM Wechsel vorhanden!!!";
		// The escaped quotes (\") become literal quotation marks around the source and target
		// names in the output.
		migrateStoreSuccess = "Daten aus Quelle: \"%s\" erfolgreich in Ziel: \"%s\" übernommen!";
		testStoreConnectionSuccess = "Datenbankverbindung zu: \"%s\" erfolgreich gestestet!";
		// Support- und Update Management
		noSupport = "Der Agent verfügt über keine gültige Support Lizenz.<br>Das Einspielen von neuen Definitionen ist daher nicht möglich";
		noSupport2 = "Der Agent verfügt über keine gültige Support Lizenz.<br>Das Kopieren von Definitionen ist daher nicht möglich";
		noUpdateSupport = "Der Agent verfügt über keine gültige Support Lizenz.<br>Eine Aktualisierung ist daher nicht möglich";
		invalidUpdatePackage = "Ungültiges Update Paket. Installation nicht möglich";
		updateWrongProduct = "Das Update ist nicht für diese Produkt geeignet. Installation nicht möglich";
		downgradeNotAllowed = "Update Version < installierte Version. Downgrade nicht möglich.";
		updateWrongBrand = "Update nicht möglich. Das Brand des Updates stimmt nicht mit dem Brand der lokalen Installation überein.";
		updateServerNoConnect = "Der Aurelion Update Server ist nicht erreichbar.<br>Die Anfrage konnte nicht ausgeführt werden.";
		// The %d slot takes the server's numeric return code. updateServerError500 below instead
		// takes the server's error text as %s.
		updateServerError = "Der Update Server hat den Rückgabecode: %d zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
		updateServerError500 = "Der Update Server hat den Fehler: \"%s\" zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
		// The first %s receives the version and the second receives the release date. Both are %s,
		// so the caller decides the date's format.
		agentUpdateAvailable = "Es steht ein neues Agent Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
		noAgentUpdateAvailable = "Der Agent ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
		agentUpdateAvailableNoSupport = "Es steht ein neues Agent Update auf Version: %s vom %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Agent nicht über ausreichenden Support für dieses Update verfügt.";
		jreUpdateAvailable = "Es steht ein neues JRE Update auf Version: %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
		noJREUpdateAvailable = "Die JRE ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
		jreWrongPackageOs = "Das eingespielte Update Paket ist nicht für diese Platform geeignet.";
		modelUpdateAvailable = "Es steht ein neues Model Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
		noModelUpdateAvailable = "Die Modelldefinitionen sind auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
		// Unlike agentUpdateAvailableNoSupport, this message has a single %s, the version. A date
		// argument passed here would be ignored.
		modelUpdateAvailableNoSupport = "Es steht ein neues Modell Update auf Version: %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Agent nicht über ausreichenden Support für dieses Update verfügt.";
		modelUpdateSuccess = "Das Modell Update auf Version: %s vom %s wurde erfolgreich installiert.";
		// The trailing <br> separates this message from the next line when it is joined with
		// supportKeysFound or importKeys for HTML display.
		extensionKeysFound = "Es wurde der Verlängerungsschlüssel: %s gefunden.<br>";
		supportKeysFound = "Es wurde der Supportschlüssel: %s gefunden.<br>";
		importKeys = "Sollen die gefundenen Lizenzschlüssel übernommen werden ?";
		noKeysAvailable = "Es wurden keine neuen Lizenzschlüssel für den Agent gefunden.";
		keyUpdateSuccess = "Die neuen Lizenzschlüssel wurden erfolgreich hinzugefügt";
		// UDS
		supplyAllreadyOrdered = "VBM ist bereits bestellt";
		// Interfaces
		invalidInterfaceParameteres= "Ungültige Interface Parameters. <BR>Bitte überprüfen Sie die Einstellungen.";
		// The %s slot receives the name of the missing parameter.
		parameterMissing = "Benötigter Parameter fehlt: %s"; 
	}

	/**
	 * Matching is exact and case-sensitive, because a String switch compares with equals. Worked
	 * example: "Managers" returns "Betreuer", while "managers" matches no case and is returned
	 * unchanged.
	 */
	@Override
	public String translateDefaults(String translate) {
		// A switch on a null String throws NullPointerException, so callers must not pass null.
		switch (translate) {
		case "Default":
			return "standard";
		case "Suppliers":
			return "Lieferanten";
		case "Managers":
			return "Betreuer";
		case "Default Supplier":
			return "Standard Lieferant";
		case "Default Manager":
			return "Standard Betreuer";
		case "Sync Group":
			return  "Synchronisierungs Empfänger";
		// Any name without a German mapping is returned unchanged, so names that need no
		// translation pass straight through.
		default:
			return translate;
		}
	}

}
