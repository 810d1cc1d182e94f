/*
 * Supplies the English texts for the REST layer by filling, in the constructor, the string fields
 * it inherits from RestLocalizer, and maps a few fixed default names through translateDefaults.
 * Many texts are java.util.Formatter patterns whose %s and %d placeholders must be filled in
 * order, with matching argument types, by whatever formats them. Some texts carry <br> markup or a
 * \n escape for line breaks. All texts are set in the constructor, so they are in place as soon as
 * the object is built.
 */
package components.core.locale;

/**
 * Subclass of RestLocalizer, so it can be used wherever that type is expected; none of the
 * assigned fields is declared here, so each must be a visible member of RestLocalizer or one of
 * its supertypes.
 */
public class RestLocalizer_EN extends RestLocalizer {
	
	/**
	 * Java runs the RestLocalizer constructor first, so any value it gave these fields is replaced
	 * by the English text assigned here.
	 */
	public RestLocalizer_EN()
	{
		empty = "empty";
		low="low";
		// The \n escape breaks the text into two lines, and the second line then begins with a
		// space.
		oldConfigSetVersion = "The Version of the imported Configset is not on the last version.\n Please consider to update to a newer Configset.";
		incompatibleConfigSetVersion = "This Configset Version is not compatible with this Agent Vesion, and can not be imported.";
		// Takes a %s name and two %d integers, while %% prints a literal percent sign;
		// String.format with ("Toner", 8, 10) yields "The remaining capacity of Toner is 8%. So
		// that it is at or below the threshold of 10%." A non-integral argument for %d makes
		// Formatter throw IllegalFormatConversionException.
		orderString = "The remaining capacity of %s is %d%%. So that it is at or below the threshold of %d%%.";
		orderReach = "The end of life is expected on %s .";
		// Uses the same first two placeholders as orderString but has no threshold argument.
		orderManual = "The remaining capacity of %s is %d%%. The order was triggered manually.";
		// Uses HTML <br> markup for its line break, unlike the \n escape in oldConfigSetVersion.
		suppliesUpdateRunning = "A SupplyParts Update is already running.<br>Please try again later.";
		backupSuccess = "Backup successfully executed";
		invalidRestCall = "Call to invalid REST tree: %s";
		noRecipients = "No Recipients defined";
		
		// Plain labels without placeholders, so they can be shown without formatting.
		machineSupplier = "Supplier";
		machineAllGroups = "all device groups";
		machineNoGroups = "dont notify";
		machineServiceGroup = "Service Group";
		machineSupplyGroup = "Supplier Group";
		machineManagerGroup = "Manager Group";
		machineServiceSupplyGroup = "Service + Supplies Group";
		machineServiceManagerGroup = "Service + Operator Group";
		machineSupplyManagerGroup = "Supplies + Operator Group";
		machineNotPartOfDevicelist = "Device can not be saved because it is not contained in the actual DeviceList.";
		
		systemDefault = "System Settings";
		systemGroupDefault = "System/Group Settings";
		none = "none";
		noGroup = "no group";
		all = "all";
		allManufacturers = "all manufacturers";
		allModels = "all Models";
		
		// The syncErrorNNN suffixes match HTTP status codes, and each message except 407 takes the
		// server as its single %s argument.
		syncSuccess = "Agent Synchronisation successfully succeeded";
		syncRequested = "A Full Sync has been requested from Agent";
		remoteCmdRequested = "Remote command has been requested from Agent";
		syncFailed = "Agent Synchronisation failed";
		syncError302 = "The Server: %s does not accept http connections.";
		syncError403 = "An authentication error occurred during sending Agentdata to Server: %s";
		syncError406 = "This Agent is not allowed to send agentdata to Server: %s";
		// Unlike its neighbours this message has no %s, so it takes no server argument.
		syncError407 = "The used Proxyserver requires authentication.";
		syncError408 = "Processing of Agentdata from this agent on Server: %s has been terminated due Server overload";
		syncError410 = "The Server: %s was unable to find the requested object";
		syncError500 = "A Server error occurred during handling Agentdata from this agent on Server: %s";
		// Server first, then the code: formatting ("srv", 418) gives "The Server: srv returned an
		// unknown Errorcode: 418."
		syncErrorDefault = "The Server: %s returned an unknown Errorcode: %d.";
	
		// The mail variants cover only the 403, 406, 408 and 500 codes, each again with one %s for
		// the server.
		syncMailFailed = "Sending of Agentmails failed";
		syncMailError403 = "An authentication error occurred during sending Agentmails to Server: %s";
		syncMailError406 = "This Agent is not allowed to send Agentmails to Server: %s";
		syncMailError408 = "Processing of Agentmails from this agent on Server: %s has been terminated due Server overload";
		syncMailError500 = "A Server error occurred during handling Agentmails from this agent on Server: %s";
		
		// Counter labels with no placeholders.
		totalMono = "B/W";
		totalColor = "Farbe";
		printerMono = "Prints B/W";
		printerColor = "Printsr Color";
		copierMono = "Copies B/W";
		copierColor = "Copies Color";
		faxMono = "Fax B/W";
		fax = "Fax";
		faxColor = "Fax Color";
		scannerTotal = "Scans";
		duplex = "Duplex";
		stapples="Stapples";
		
		noData = "no data found";
		noLicense = "No License available";
		licenseDeactivated = "License deactivated";
		
		startUpdate = "Start updating Networkdevices ....";
		// Two %d counts in order: printing devices first, then other devices.
		endUpdate="Finished updating Networkdevices. Identified %d printing devices and %d other devices." ;
		
		// %,d adds locale-specific grouping separators, so 65536 in an English locale prints as
		// 65,536; the two %s take the start and end of the range.
		startIP4Search = "Searching for IPv4 devices in range: %s - %s -> %,d addresses";
		invalidIpRange = "Invalid IPRange detected: %s - %s. Range will be skipped.";
		andIP4Search = "and range: %s - %s -> %,d addresses.";
		// The first count uses %,d with grouping, the thread count plain %d.
		totalIP4Search = "Total searching Range %,d addresses. Using %d threads for search.";
		endIP4Search = "IPv4 device search has finished";
		endIP4Range = "Search for IPv4 devices in range: %s - %s completely started.";
		abortIP4Search = "IPv4 device search has been aborted!";
		startIP6Search = "Searching for IPv6 devices in range: %s - %s";
		andIP6Search = "and range: %s - %s";
		endIP6Search = "IPv6 device search has finished";
		abortIP6Search = "IPv6 device search has been aborted!";
		// Two %s joined by a slash, for example a pair of identifiers of the found device.
		deviceFound = "found network device: %s/%s";
		deviceAdded = "Device added: %s";
		deviceDeleted = "Device deleted: %s";
		deviceNotAccessible = "Device %s not accessible since %s";
		// Five %s in order: the device, old serial number, old MAC, new serial number and new MAC.
		deviceValidation = "Device %s could not be validated: serial number %s / MAC %s changed to serial number %s / MAC %s";
		// Three %s for the supply and its old and new levels, then %d for the page count.
		inconsistentLevelDown = "Inconsistent level drop of %s from %s to %s after %d pages";
		inconsistentLevelUp = "Inconsistent level rise of %s from %s to %s";
		// Each of these four messages takes one %s, then the expected page count and the printed
		// page count as %d, in that order.
		orderSuppressed = "Order of %s suppressed: %d pages expected, %d pages printed";
		packOrderSuppressed = "Pack order of %s suppressed: %d pages expected, %d pages printed";
		changeSuppressed = "Supply change of %s suppressed: %d pages expected, %d pages printed";
		changeSuppressedNoOrder = "Supply change of %s without order suppressed: %d pages expected, %d pages printed";
		// Four %s arranged as two slash-separated pairs joined by a dash.
		printerFound = "found manageable Printer/MFP: %s/%s - %s/%s";
		knownPrinterFound ="found already known Printer/MFP: %s/%s - %s/%s. Skipping further snmp requests for this device.";
		
		startSearchGroup = "Start searching Networkdevices for Group: %s ....";
		startSearch="Start searching for Networkdevices ....";
		endSearch="Finished searching for Networkdevices. Found %d printing devices and %d other devices." ;
		scanWait="Waiting for current running scans Finish ....";
		scanWaitTask="Waiting for current Device requests to Finish ....";
		// The shared "%s/%s Model: %s - %s" prefix takes four arguments, and this message adds a
		// fifth %s for the group.
		assignGroup = "Assigned Printer/MFP: %s/%s Model: %s - %s to Group %s.";
		allreadyScanning = "System is allready Scanning for new Devices.<br>Please try again later.";
		// Three %d counts: all Printers/MFP found, new ones, then known ones that were not found.
		scanResult="Networkscan Result: %d total Printers/MFP found, %d new Printers/MFP found and %d known Printers/MFP not found.";
		// Uses the same four-argument prefix as assignGroup; addGroupCreated below needs a fifth
		// %s for the new group name.
		addManaged = "Added new Printer/MFP: %s/%s Model: %s - %s to managed Devices.";
		addNoLicense="No License available for Printer/MFP: %s/%s Model: %s - %s.";
		addUnmanaged = "Added new Printer/MFP: %s/%s Model: %s - %s to unmanaged Devices.";
		addIgnored = "The Printer/MFP: %s/%s Model: %s - %s was not added, because it belongs to no Group.";
		addGroupCreated = "For the Printer/MFP: %s/%s Model: %s - %s a new Group: %s has been created.";
		addKnown = "Printer/MFP: %s/%s Model: %s - %s is already known.";
		addFailed = "Failed to add Printer/MFP: %s/%s Model: %s - %s. (Failed to get MAC Address)";
		addFailedGeneral = "Failed to add Printer/MFP: %s/%s Model: %s - %s (Failed to Handle device data)";
		successCounterNotification = "Counter Notification successfully send.";
		failedCounterNotification = "Failed to send Counter Notifications.";
		successSuppliesOrder = "Supplies Orderrun completed successfully.";
		noSuppliesOrder = "Supplies Orderrun completed successfully, but there are no valdid recipients for this notification.";
		noOpenSuppliesOrder = "There are no open supply orders available.";
		successSuppliesOrderedNotification = "Supplies ordered Notification successfully send.";
		noSuppliesOrderedNotification = "No unsend Supplies ordered Notifications available.";
		successSuppliesNotification = "Supplies Level Notification successfully send.";
		noSuppliesNotification = "No Devices or Recipient for Supplies Level Notifications defined.";
		successSuppliesChangedNotification = "Supplies Changed Notification successfully send.";
		successContingentNotification = "Contingent Notification successfully send.";
		successTrayLevelNotification = "TrayLevel Notification successfully send.";
		noTrayLevelNotification = "No unsend tray level notifatiions available, or there are no valdid recipients for this notification.";
		successCreateRecipientGroups = "Recipient groups successfully generated.";
		successCreateDeviceGroups = "Device groups successfully generated.";
		successDeviceSwap = "Device successfully swapped";
		successSetupPrintSmart = "Brother Print Smart successfully setup.";
		successRemovePrintSmart = "Brother Print Smart setup removed.";
		
		allDevices = "all Devices";
		noNewDevices = "No new Devices found in List.";
		deviceNotReachable = "Device is not reachable!!!";
		deviceMacInvalid ="Device answers but Mac Address or SerialNo is not equal!!!";
		deviceExists = "The Device you added allready exists.";
		
		// License messages with no placeholders, returned as fixed text.
		unknownAgentId = "Unknown AgentId";
		missingAgentId = "Missing AgentId";
		keyInvalid = "Invalid License Key";
		keyExists = "License key allready exists";
		keyNotFound = "License Key to activate is missing";
		baseKeyNotFound = "License Key to extend is missing!";
		keyInvalidAgent = "The entered Key is not valid for this agent!";
		keyInvalidType = "Invalid Key Type";
		keyInvalidProduct = "The entered Key is not valid for this product!";
		keySuccess = "License added succesfully!";
		keyRunOut = "Licensekey is outdated!";
		keyOnlyOnAgent="Adding a MacActivationKey is only possible direct on Agent";
		licenseAllreadyExists = "Use of Demo key is not possible, beacuse of existing License!";
		
		snmpSetFailed = "Sending Snmp data to device failed. Check if device is Powered.";
		invalidInputFormat = "The uploaded file is not in a valid format!";
		notInterpolated = "Supply level is not interpolated!!!";
		notOrdered = "Currently is no Supply ordered!!!";
		notChanged = "Currently is no Supply changed!!!";
		// The escaped \" characters put literal double quotes around the source and target names.
		migrateStoreSuccess = "Data from Source : \"%s\" successfully migrated to Target: \"%s\" !";
		testStoreConnectionSuccess = "Database Connection to: \"%s\" successfully tested!";
		
		// noSupport, noSupport2 and noUpdateSupport differ only in the action named after <br>.
		noSupport = "The Agent has no valid Support License.<br>For this Reason uploading of new Definitions is not allowed";
		noSupport2 = "The Agent has no valid Support License.<br>For this Reason copying of Definitions is not allowed";
		noUpdateSupport = "The Agent has no valid Support License.<br>For this Reason updating is not allowed";
		invalidUpdatePackage = "Invalid Update package. Installation not possible.";
		updateWrongProduct = "THis Update is not suitable or this product. Installation not possible.";
		downgradeNotAllowed = "Update Version < installed Version. Downgrade not possible.";
		updateWrongBrand = "Update not possible. The Update Brand does not match the Brand of the local Installation.";
		updateServerNoConnect = "The Examplesoft Update Server is not reachable.<br>The Request could not be executed.";
		// The numeric result code goes into %d, whereas updateServerError500 takes the server's
		// error text through %s.
		updateServerError = "The Updateserver has returned the resultcode: %d.<br>The Request could not be successfully executed.";
		updateServerError500 = "The Update Server has returned the Error: \"%s\".<br>The Request could not be sucessfully executed.";
		// The first %s is the new version and the second the version it replaces, matching "to
		// Version: %s from %s"; the NoSupport variants keep the same argument order.
		agentUpdateAvailable = "A new Agent Update to Version: %s from %s is available.<br>Shall the Update get installed now ?";
		noAgentUpdateAvailable = "The Agent Version is actual, no new Updates available.";
		agentUpdateAvailableNoSupport = "A new Agent Update to Version: %s from %s is available.<br>An Installation is not possible, because the Agent has no sufficient Support for this Update.";
		jreUpdateAvailable = "A new JRE Update to Version: %s is available.<br>Shall the Update get installed now ?";
		noJREUpdateAvailable = "The JRE Version is actual, no new Updates available.";
		jreWrongPackageOs = "The uploaded Update Package is not usable on this operating system/architecture";
		modelUpdateAvailable = "A new Model Update to Version: %s from %s is available.<br>Shall the Update get installed now ??";
		noModelUpdateAvailable = "The Modell definitions are actual, no new Updates available.";
		modelUpdateAvailableNoSupport = "A new Model Update to Version: %s from %s is available..<br>An Installation is not posiible, because the Agent has no sufficient Support for this Update.";
		modelUpdateSuccess = "The Modell Update to Version: %s from %s was successfully installed.";
		// Ends with <br>, so text appended after it starts on a new line when shown as HTML.
		extensionKeysFound = "The Product Extensionkey: %s has been found.<br>";
		supportKeysFound = "the Supportkey: %s has been found.<br>";
		importKeys = "Shall the found Licensekeys get used now ?";
		noKeysAvailable = "No new Licensekeys found for this Agent.";
		keyUpdateSuccess = "The new Licensekeys have beend added successfully.";
		supplyAllreadyOrdered="Supply allready ordered";
		invalidInterfaceParameteres="Invalid Interface Parameters. <BR>Please check your settings.";
		// The single %s names the missing parameter.
		parameterMissing = "Required parameter missing: %s";
	}
	
	/**
	 * Maps a fixed set of default names to their English display form by exact, case-sensitive
	 * match; "Managers" gives "Manager", while "managers" matches no case and comes back
	 * unchanged.
	 */
	@Override
	public String translateDefaults(String translate) {
		// A switch on a String calls hashCode and equals on it, so a null argument throws
		// NullPointerException instead of reaching the default branch.
		switch (translate) {
		case "Default" :
			return "default";
		case "Suppliers" :
			return "Suppliers";
		case "Managers" :
			return "Manager";
		case "Default Supplier" :
			return "Default Supplier";
		case "Default Manager" :
			return "Default Manager";
		// The only mapping that changes more than letter case or number: "Sync Group" becomes
		// "Sync Receiver".
		case "Sync Group" :
			return "Sync Receiver";
		// Returns the argument itself, so any name outside this table passes through untranslated.
		default :
			return translate;
		}
	}
}
