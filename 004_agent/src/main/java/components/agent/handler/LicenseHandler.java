package components.agent.handler;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.exceptions.LoggedException;
import components.base.license.LicenseInfo;
import components.base.license.LicenseKey;
import components.base.license.LicenseKeyList;
import components.base.license.LicenseKeyTypes;
import components.base.license.LicenseResult;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;
import components.base.license.params.DemoKeyParams;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.AgentConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.locale.ThreadLocalizer;
import components.core.update.UpdateProductTypes;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the licenses of an agent: the keys stored in the AgentConfig, the number of device licenses they
 * grant and which managed devices got one of them.
 */
public class LicenseHandler implements ILicenseHandler {

	/**
	 * Runtime in days of the demo license added on first start.
	 */
	public static final int DEMO_DAYS = 30;

	/**
	 * Dealer number of keys without dealer.
	 */
	private static final int DEFAULT_DEALER = 10000;

	/**
	 * Agent ID for this LicenseHandler instance.
	 */
	protected String agentId;

	private LicenseInfo licenseInfo = new LicenseInfo();
	private int activeLicenses = 0;
	private int assignedLicenses = 0;
	private String dealerNo = "";
	private boolean widgetServiceBooked = false;
	private boolean thinAgentServiceBooked = false;

	/**
	 * Private constructor, instances are created by getNewInstance.
	 */
	private LicenseHandler() {
	}

	/**
	 * Returns a new instance of the LicenseHandler with the licenses of the agent's AgentConfig counted.
	 * 
	 * @param agentId Agent ID for this LicenseHandler instance.
	 * @return ILicenseHandler object.
	 * @throws Exception
	 */
	public static ILicenseHandler getNewInstance(String agentId) throws Exception {
		LicenseHandler instance = new LicenseHandler();
		instance.agentId = agentId;
		instance.checkKeys();
		return instance;
	}

	@Override
	public synchronized String getAgentId() {
		return agentId;
	}

	/**
	 * @return the AgentConfig holding the license keys of this agent
	 */
	@Override
	public AgentConfig getAgentLicenses() {
		return AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig();
	}

	private LicenseKeyList getKeys() {
		return getAgentLicenses().getLicenses();
	}

	private void saveLicenses() throws Exception {
		getAgentLicenses().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true, false);
	}

	/**
	 * A key counts if it is active, belongs to this agent (demo and activation keys) and the licenses
	 * are neither invalid nor locked.
	 */
	private boolean isKeyActive(LicenseKey key) {
		AgentConfig config = getAgentLicenses();
		if (config.isInvalid() || config.isLicenseLocked())
			return false;
		if (!belongsToAgent(key))
			return false;
		return getKeys().isLicenseActive(key);
	}

	private boolean belongsToAgent(LicenseKey key) {
		switch (key.getKeyType()) {
		case DemoKey:
		case ActivationKey:
		case MacActivationKey:
			return key.getAgentId() != null && agentId != null && agentId.toLowerCase().startsWith(key.getAgentId().toLowerCase());
		default:
			return true;
		}
	}

	/**
	 * @return the product key a key refers to by its base license ID
	 */
	private LicenseKey getBaseKey(LicenseKey key) {
		LicenseKeyList products = getKeys().getByTypeAndId(LicenseKeyTypes.ProductKey, key.getBaseLicenseId());
		return products.isEmpty() ? null : products.get(0);
	}

	private static boolean isAgentProduct(ProductTypes type) {
		return type == ProductTypes.SCAgent || type == ProductTypes.SCAgentFlat;
	}

	/**
	 * Number of licenses of the given products: product keys with their extension keys and demo keys.
	 */
	private int countLicenses(ProductTypes... types) {
		int count = 0;
		for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
			ProductTypes product = key.getProductType();
			if (key.getKeyType() == LicenseKeyTypes.ProductExtensionKey) {
				LicenseKey base = getBaseKey(key);
				product = base == null ? null : base.getProductType();
			}
			if (!matches(product, types))
				continue;
			if (key.getKeyType() == LicenseKeyTypes.ProductKey || key.getKeyType() == LicenseKeyTypes.ProductExtensionKey
					|| key.getKeyType() == LicenseKeyTypes.DemoKey)
				count += key.getNumberOfLicesenses();
		}
		return count;
	}

	/**
	 * Number of activated licenses of the given products: active activation keys of their product keys and
	 * active demo keys; with withSupport only those whose product key has active support.
	 */
	private int countActivated(boolean withSupport, ProductTypes... types) {
		int count = 0;
		for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
			if (!isKeyActive(key))
				continue;
			if (key.getKeyType() == LicenseKeyTypes.DemoKey) {
				if (matches(key.getProductType(), types))
					count += key.getNumberOfLicesenses();
			} else if (key.getKeyType() == LicenseKeyTypes.ActivationKey || key.getKeyType() == LicenseKeyTypes.MacActivationKey) {
				LicenseKey base = getBaseKey(key);
				if (base == null || !matches(base.getProductType(), types) || !isKeyActive(base))
					continue;
				if (withSupport && !isSupportActive(base))
					continue;
				count += key.getNumberOfLicesenses();
			}
		}
		return count;
	}

	private static boolean matches(ProductTypes product, ProductTypes... types) {
		for (ProductTypes type : types) {
			if (type == product)
				return true;
		}
		return false;
	}

	/**
	 * Support of a product key is active while the key or one of its support or extension keys has support.
	 */
	private boolean isSupportActive(LicenseKey product) {
		if (getAgentLicenses().isSupportInvalid())
			return false;
		Date until = getSupportUntil(product);
		return until == null || until.after(new Date());
	}

	private Date getSupportUntil(LicenseKey product) {
		Date until = product.getSupportUntil();
		for (LicenseKey key : getKeys().getByBaseId(product.getLicenseId())) {
			if (key.getKeyType() != LicenseKeyTypes.SupportKey && key.getKeyType() != LicenseKeyTypes.ProductExtensionKey)
				continue;
			if (key.isInvalid() || key.isDeactivated())
				continue;
			Date keyUntil = key.getSupportUntil();
			if (keyUntil != null && (until == null || keyUntil.after(until)))
				until = keyUntil;
		}
		return until;
	}

	/**
	 * Counts the device licenses of the active keys and refreshes the license info.
	 * 
	 * @return the number of device licenses
	 */
	@Override
	public synchronized int calculateActiveLicenses() {
		activeLicenses = countActivated(false, ProductTypes.SCAgent, ProductTypes.SCAgentFlat);

		LicenseKeyList keys = getKeys();
		boolean demo = !keys.getByType(LicenseKeyTypes.DemoKey).isEmpty();
		boolean product = !keys.getByType(LicenseKeyTypes.ProductKey).isEmpty();
		licenseInfo.setLicenseType(product ? (isFlatEnabled() ? "flat" : "product") : (demo ? "demo" : "none"));
		licenseInfo.setLicenseUntil(getLicenseUntil());
		licenseInfo.setSupportUntil(getSupportUntil());
		licenseInfo.setLicenseValid(activeLicenses > 0);
		return activeLicenses;
	}

	/**
	 * Checks the stored keys: a key whose text does not decode to it again or that belongs to another agent
	 * is invalid. Recounts the licenses and reapplies them to the managed devices if their number changed.
	 */
	@Override
	public void checkKeys() throws Exception {
		int before;
		synchronized (this) {
			before = activeLicenses;
			for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
				boolean valid = belongsToAgent(key);
				try {
					LicenseKey decoded = new LicenseKey();
					decoded.decodeKey(key.getLicenseKey());
					valid &= decoded.getKeyType() == key.getKeyType() && decoded.getLicenseId() == key.getLicenseId()
							&& decoded.getNumberOfLicesenses() == key.getNumberOfLicesenses();
				} catch (Exception e) {
					valid = false;
				}
				if (!valid && !key.isInvalid()) {
					LogManager.logger.getLog().warning("License key: " + key.getLicenseKey() + " of Agent: " + agentId + " is invalid.");
					key.setInvalid(true);
				}
			}
			calculateActiveLicenses();
		}
		if (before != activeLicenses)
			applyManagedDevices();
	}

	/**
	 * Recounts the licenses and reapplies them to the managed devices.
	 */
	@Override
	public void processLicenses() throws Exception {
		calculateActiveLicenses();
		applyManagedDevices();
	}

	private void applyManagedDevices() {
		try {
			components.core.interfaces.IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agentId);
			if (deviceHandler != null)
				applyLicense(deviceHandler.getManagedDevices());
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Forgets the assigned licenses and recounts the active ones; the devices get them again by applyLicense.
	 */
	@Override
	public synchronized void resetLicenses() throws Exception {
		assignedLicenses = 0;
		calculateActiveLicenses();
	}

	/**
	 * Adds a demo license for this agent, replacing an older demo key.
	 * 
	 * @param devices number of devices the demo license manages
	 * @param clients number of clients
	 */
	@Override
	public void addDemoLicense(int devices, int clients) {
		try {
			AgentConfig config = getAgentLicenses();

			DemoKeyParams params = new DemoKeyParams();
			params.setProductType(ProductTypes.SCAgent);
			params.setNumberOfLicesenses(devices);
			params.setAgentId(agentId);
			params.setRuntimeUnitLicense(RuntimeUnits.Days);
			params.setRuntimeLicense(DEMO_DAYS);
			params.setActivationDate(new Date());
			params.setDealerNo(DEFAULT_DEALER);

			LicenseKey key = new LicenseKey(LicenseKeyTypes.DemoKey);
			key.setParams(params);
			key.generateKey();
			key.setAddDate(new Date());

			config.getLicenses().removeDemoKeys(ProductTypes.SCAgent);
			config.getLicenses().add(key);
			config.setNumberOfClients(clients);
			saveLicenses();

			LogManager.logger.getLog().info("Demo License for " + devices + " devices until " + key.getLicenseUntil() + " added to Agent: " + agentId);
			processLicenses();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Adds a license key after checking it: it must decode, be new, be of an agent product, belong to this
	 * agent (demo and activation keys), refer to an existing product key (activation, support and extension
	 * keys) and not be outdated.
	 * 
	 * @param licenseKey the key text
	 * @return the license counts after adding the key
	 * @throws Exception LoggedException with the reason if the key is refused
	 */
	@Override
	public LicenseResult addLicenseKey(String licenseKey) throws Exception {
		LicenseKey key = new LicenseKey();
		try {
			key.decodeKey(licenseKey.trim());
		} catch (Exception e) {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalid);
		}
		if (key.getKeyType() == null || key.getProductType() == null)
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidType);

		LicenseKeyList keys = getKeys();
		if (keys.containsKey(key.getLicenseKey()))
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyExists);

		switch (key.getKeyType()) {
		case DemoKey:
			if (!isAgentProduct(key.getProductType()))
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidProduct);
			if (!belongsToAgent(key))
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgent);
			if (!keys.getByType(LicenseKeyTypes.ProductKey).isEmpty())
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseAllreadyExists);
			break;
		case ProductKey:
			if (!isAgentProduct(key.getProductType()) && key.getProductType() != ProductTypes.SCServer
					&& key.getProductType() != ProductTypes.SCServerFlat && key.getProductType() != ProductTypes.SimplePrint)
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidProduct);
			break;
		case ProductExtensionKey:
		case SupportKey:
			if (getBaseKey(key) == null)
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().baseKeyNotFound);
			break;
		case ActivationKey:
		case MacActivationKey:
			if (!belongsToAgent(key))
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgent);
			if (getBaseKey(key) == null)
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyNotFound);
			break;
		default:
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidType);
		}
		if (key.isLicenseRunout())
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyRunOut);

		LicenseResult result = new LicenseResult();
		synchronized (this) {
			int before = countActivated(false, ProductTypes.values());
			key.setAddDate(new Date());
			// activated licenses replace the demo
			if (key.getKeyType() == LicenseKeyTypes.ActivationKey || key.getKeyType() == LicenseKeyTypes.MacActivationKey)
				keys.removeDemoKeys();
			keys.add(key);
			saveLicenses();
			int after = countActivated(false, ProductTypes.values());
			result.activatedLicenses = Math.max(0, after - before);
			result.deactivatedLicenses = Math.max(0, before - after);
		}
		LogManager.logger.getLog().info("License key: " + key.getLicenseKey() + " added to Agent: " + agentId);
		// a product key gets its licenses by activation through the license server
		if (key.getKeyType() == LicenseKeyTypes.ProductKey)
			generateActivation(key);
		processLicenses();
		result.activeLicenses = activeLicenses;
		return result;
	}

	/**
	 * Requests the activation of a product key from the license server and adds the activation keys it
	 * answers with.
	 * 
	 * @param key the product key to activate
	 */
	@Override
	public void generateActivation(LicenseKey key) {
		HTTPSConnection http = new HTTPSConnection();
		try {
			UpdateConfig uConfig = AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig();
			UpdateRequest uRequest = buildActivationRequest("");
			uRequest.productKeys.clear();
			uRequest.productKeys.add(key.getLicenseKey());

			http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getActivation", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
			StringWriter base64String = new StringWriter();
			FileUtils.rewrite(http.getResponseStream(), base64String);
			UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
			if (http.getResponse() != 200 || !uResponse.success)
				throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));

			for (String activationKey : uResponse.activationKeys)
				addLicenseKey(activationKey);
		} catch (Exception e) {
			LogManager.logger.getLog().warning("Activation of License key: " + key.getLicenseKey() + " for Agent: " + agentId + " failed: " + e.getMessage());
		} finally {
			http.close();
		}
	}

	/**
	 * Builds a request to the update server with the agent's product, system and license data.
	 * 
	 * @param requestType UpdateProductTypes value
	 * @return the request
	 */
	@Override
	public UpdateRequest buildUpdateRequest(int requestType) throws Exception {
		UpdateRequest request = new UpdateRequest();
		RuntimeUtils rtl = RuntimeUtils.getInstance();

		request.productId = agentId;
		request.productBrand = Branding.brand;
		request.productLine = Branding.agentShortName;
		request.productType = requestType;
		RuntimeUtils.PackageInfo pkg = rtl.getPackage("agent.service");
		if (pkg != null) {
			request.productVersion = pkg.implementationVersion;
			request.productMainVersion = pkg.implementationVersion;
			request.productBuildno = pkg.specificationVendor;
			try {
				request.productReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(pkg.specificationVersion);
			} catch (Exception e) {
				request.productReleaseDate = null;
			}
		}
		request.osName = rtl.osName;
		request.osVersion = rtl.osVersion;
		request.osArch = rtl.osArch;
		request.javaVersion = rtl.javaVersion;
		request.javaVendor = rtl.javaVendor;
		request.javaSpecVersion = rtl.javaSpecVersion;
		request.javaMajorVersion = rtl.javaMajorVersion;

		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);
		if (contactHandler != null) {
			if (contactHandler.getClient() != null)
				request.dealerNo = contactHandler.getClient().contactNo;
			if (contactHandler.getCustomer() != null) {
				request.customerNo = contactHandler.getCustomer().contactNo;
				request.customerName = contactHandler.getCustomer().company;
			}
		}
		if (StringUtils.isNullOrEmpty(request.dealerNo))
			request.dealerNo = String.valueOf(getLicenseDealerCode());

		synchronized (this) {
			request.usedLicenses = assignedLicenses;
			request.activatedLicenses = activeLicenses;
		}
		request.neededLicenses = getNeededLicenses();
		request.managedDevices = getManagedDevices();
		request.unmanagedDevices = getUnmanagedDevices();
		request.productSupportUntil = getSupportUntil();
		request.productLicenseUntil = getLicenseUntil();

		for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
			switch (key.getKeyType()) {
			case ProductKey:
				request.productKeys.add(key.getLicenseKey());
				break;
			case ProductExtensionKey:
				request.productExtKeys.add(key.getLicenseKey());
				break;
			case SupportKey:
				request.supportKeys.add(key.getLicenseKey());
				break;
			case ActivationKey:
			case MacActivationKey:
				request.activationKeys.add(key.getLicenseKey());
				break;
			default:
				break;
			}
		}
		return request;
	}

	/**
	 * Builds a request to the license server to activate the agent's product keys.
	 * 
	 * @param operatorId customer number of the operator requesting the activation
	 * @return the request
	 */
	@Override
	public UpdateRequest buildActivationRequest(String operatorId) throws Exception {
		UpdateRequest request = buildUpdateRequest(UpdateProductTypes.agentKeyUpdate.getValue());
		if (!StringUtils.isNullOrEmpty(operatorId))
			request.customerNo = operatorId;
		return request;
	}

	/**
	 * Gives the device a license if it needs one and one is free; a device without license is not tracked.
	 */
	@Override
	public synchronized void applyLicense(NetworkDevice device) {
		if (!device.needsLicense() || device.hasLicense)
			return;
		if (isFlatEnabled() || assignedLicenses < activeLicenses) {
			device.hasLicense = true;
			device.trackingWarningFlags &= ~TrackingWarningFlags.NoLicense.getValue();
			assignedLicenses++;
		} else {
			device.trackingWarningFlags |= TrackingWarningFlags.NoLicense.getValue();
		}
	}

	/**
	 * Hands out the licenses anew over the given (all managed) devices in their order.
	 */
	@Override
	public synchronized void applyLicense(DeviceList devices) {
		assignedLicenses = 0;
		for (NetworkDevice device : devices.toArray(new NetworkDevice[0])) {
			device.hasLicense = false;
			applyLicense(device);
		}
	}

	@Override
	public synchronized void removeLicense(NetworkDevice device) {
		if (device.hasLicense) {
			device.hasLicense = false;
			assignedLicenses--;
		}
	}

	/**
	 * @return true if the device has a license or needs none
	 */
	@Override
	public synchronized boolean checkLicense(NetworkDevice device) {
		return device.hasLicense || !device.needsLicense();
	}

	@Override
	public synchronized boolean isFlatEnabled() {
		return countActivated(false, ProductTypes.SCAgentFlat) > 0;
	}

	@Override
	public synchronized boolean isAgentLicensed() {
		return activeLicenses > 0;
	}

	@Override
	public synchronized boolean hasLicense() {
		return activeLicenses > 0;
	}

	@Override
	public boolean hasSupport() {
		Date until = getSupportUntil();
		return until != null && until.after(new Date());
	}

	/**
	 * @return true if a definition released at the given date lies within the support
	 */
	@Override
	public boolean checkReleaseDate(Date releaseDate) {
		if (releaseDate == null)
			return true;
		Date until = getSupportUntil();
		return until != null && !releaseDate.after(until);
	}

	/**
	 * @return the latest support date of the active agent licenses, null if there is none
	 */
	@Override
	public synchronized Date getSupportUntil() {
		if (getAgentLicenses().isSupportInvalid())
			return null;
		Date until = null;
		for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
			Date keyUntil = null;
			if (key.getKeyType() == LicenseKeyTypes.ProductKey && isAgentProduct(key.getProductType()) && !key.isInvalid())
				keyUntil = getSupportUntil(key);
			else if (key.getKeyType() == LicenseKeyTypes.DemoKey && isKeyActive(key))
				keyUntil = key.getSupportUntil();
			if (keyUntil != null && (until == null || keyUntil.after(until)))
				until = keyUntil;
		}
		return until;
	}

	/**
	 * @return the latest end of the active agent licenses, null if one is unlimited or there is none
	 */
	@Override
	public synchronized Date getLicenseUntil() {
		Date until = null;
		for (LicenseKey key : getKeys().toArray(new LicenseKey[0])) {
			if (key.getKeyType() != LicenseKeyTypes.DemoKey && key.getKeyType() != LicenseKeyTypes.ActivationKey
					&& key.getKeyType() != LicenseKeyTypes.MacActivationKey)
				continue;
			if (!isKeyActive(key))
				continue;
			Date keyUntil = key.getLicenseUntil();
			if (keyUntil == null)
				return null;
			if (until == null || keyUntil.after(until))
				until = keyUntil;
		}
		return until;
	}

	@Override
	public synchronized LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * @return true if the key with the given license ID runs out or has no support
	 */
	@Override
	public synchronized boolean needsKeyUpdate(String licenseId) {
		try {
			LicenseKey key = getKeys().getById(Integer.parseInt(licenseId));
			return key != null && (key.isLicenseRunout() || !isSupportActive(key));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return the dealer number of the agent's product keys, 0 if there is none
	 */
	@Override
	public synchronized int getLicenseDealerCode() {
		for (LicenseKey key : getKeys().getByType(LicenseKeyTypes.ProductKey)) {
			if (!key.isInvalid())
				return key.getDealerNo();
		}
		return 0;
	}

	/**
	 * Sets the dealer number of the product keys as the client's contact number.
	 */
	@Override
	public void setLicenseDealerCode() {
		int code = getLicenseDealerCode();
		if (code <= 0 || code == DEFAULT_DEALER)
			return;
		try {
			IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);
			contactHandler.getClient().contactNo = String.valueOf(code);
			contactHandler.persistClient();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	@Override
	public int getManagedDevices() {
		try {
			return AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getUnmanagedDevices() {
		try {
			return AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().size();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @return the number of managed devices needing a license
	 */
	@Override
	public int getNeededLicenses() {
		int needed = 0;
		try {
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[0])) {
				if (device.needsLicense())
					needed++;
			}
		} catch (Exception e) {
			return 0;
		}
		return needed;
	}

	@Override
	public int getMissingLicenses() {
		if (isFlatEnabled())
			return 0;
		return Math.max(0, getNeededLicenses() - getActiveLicenses());
	}

	public synchronized int getActiveLicenses() {
		return activeLicenses;
	}

	@Override
	public synchronized int getAssignedLicenses() {
		return assignedLicenses;
	}

	@Override
	public synchronized int getActivatedSupportLicenses() {
		return countActivated(true, ProductTypes.SCAgent, ProductTypes.SCAgentFlat);
	}

	@Override
	public synchronized int getClientLicenses() {
		return countLicenses(ProductTypes.SCServer, ProductTypes.SCServerFlat) + (int) getAgentLicenses().getNumberOfClients();
	}

	@Override
	public synchronized int getActivatedClientLicenses() {
		int clients = countActivated(false, ProductTypes.SCServer, ProductTypes.SCServerFlat);
		// the demo license holds its clients in the AgentConfig
		for (LicenseKey key : getKeys().getByType(LicenseKeyTypes.DemoKey)) {
			if (isKeyActive(key))
				return clients + (int) getAgentLicenses().getNumberOfClients();
		}
		return clients;
	}

	@Override
	public synchronized int getSimplePrintLicenses() {
		return countLicenses(ProductTypes.SimplePrint);
	}

	@Override
	public synchronized int getActivatedSimplePrintLicenses() {
		return countActivated(false, ProductTypes.SimplePrint);
	}

	@Override
	public synchronized int getActivatedSimplePrintSupportLicenses() {
		return countActivated(true, ProductTypes.SimplePrint);
	}

	@Override
	public String getAgentMac() {
		return getAgentLicenses().getMacAddress();
	}

	@Override
	public synchronized String getDealerNo() {
		return dealerNo;
	}

	@Override
	public synchronized void setDealerNo(String dealerNo) {
		this.dealerNo = dealerNo;
	}

	@Override
	public synchronized boolean isWidgetServiceBooked() {
		return widgetServiceBooked;
	}

	@Override
	public synchronized void setWidgetServiceBooked(boolean widgetServiceBooked) {
		this.widgetServiceBooked = widgetServiceBooked;
	}

	@Override
	public synchronized boolean isThinAgentServiceBooked() {
		return thinAgentServiceBooked;
	}

	@Override
	public synchronized void setThinAgentServiceBooked(boolean serviceBooked) {
		this.thinAgentServiceBooked = serviceBooked;
	}
}
