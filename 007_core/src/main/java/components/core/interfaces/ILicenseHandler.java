/*
 * Declares the licensing contract: checking and applying licenses to single devices or whole
 * device lists, adding and processing license keys, building update and activation requests, and
 * reporting license, support, client and dealer counts and flags. Checked exceptions are declared
 * only by request building, key checking, key adding, license processing and reset; every other
 * method declares none.
 */
package components.core.interfaces;

import components.base.license.LicenseInfo;
import components.base.license.LicenseKey;
import components.base.license.LicenseResult;
import components.base.version.UpdateRequest;
import components.core.configuration.AgentConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;

import java.util.Date;

public interface ILicenseHandler {
    boolean checkLicense(NetworkDevice device);
    UpdateRequest buildUpdateRequest(int requestType) throws Exception;
    UpdateRequest buildActivationRequest(String operatorId) throws Exception;
    int getLicenseDealerCode();
    /**
     * Takes no argument, unlike setDealerNo, so the value it sets comes from within the
     * implementation.
     */
    void setLicenseDealerCode();
    Date getSupportUntil();
    Date getLicenseUntil();
    boolean hasSupport();
    boolean hasLicense();
    boolean checkReleaseDate(Date releaseDate);
    LicenseInfo getLicenseInfo();
    AgentConfig getAgentLicenses();
    void checkKeys() throws Exception;
    boolean isAgentLicensed();
    boolean needsKeyUpdate(String licenseId);
    void addDemoLicense(int devices, int clients);
    /**
     * Returns a LicenseResult rather than a boolean, so the outcome of adding a key comes back in
     * that object, while failures can also surface as a thrown Exception.
     */
    LicenseResult addLicenseKey(String key) throws Exception;
    void processLicenses() throws Exception;
    void generateActivation(LicenseKey key);
    int getManagedDevices();
    int getUnmanagedDevices();
    int calculateActiveLicenses();
    /**
     * Overloaded for a whole DeviceList or a single device, and both overloads return nothing.
     */
    void applyLicense(DeviceList devices);
    void applyLicense(NetworkDevice device);
    void resetLicenses() throws Exception;
    void removeLicense(NetworkDevice device);
    int getClientLicenses();
    int getActivatedClientLicenses();
    int getAssignedLicenses();
    int getActivatedSupportLicenses();
    int getSimplePrintLicenses();
    int getActivatedSimplePrintLicenses();
    int getActivatedSimplePrintSupportLicenses();
    String getAgentId();
    int getMissingLicenses();
    int getNeededLicenses();
    String getAgentMac();
    boolean isFlatEnabled();
    /**
     * The dealer number is a String, distinct from the int dealer code above.
     */
    String getDealerNo();
    void setDealerNo(String dealerNo);
    boolean isWidgetServiceBooked();
    void setWidgetServiceBooked(boolean widgetServiceBooked);
    boolean isThinAgentServiceBooked();
    void setThinAgentServiceBooked(boolean serviceBooked);
}
