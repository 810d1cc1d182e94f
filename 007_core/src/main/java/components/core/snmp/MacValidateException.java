package components.core.snmp;

public class MacValidateException extends Exception {
    // Booleans
    private boolean validationFailed;
    private boolean validationNotPossible;

    // MACs
    private String expectedMac;
    private String foundMac;

    /**
     * CTOR for MacValidateException
     *
     * @param validationFailed      Did the MAC validation fail?
     * @param validationNotPossible Was the MAC validation not possible?
     * @param expectedMac           The expected MAC address
     * @param foundMac              The MAC address that was found
     */
    public MacValidateException(boolean validationFailed, boolean validationNotPossible, String expectedMac, String foundMac) {
        this.validationFailed = validationFailed;
        this.validationNotPossible = validationNotPossible;
        this.expectedMac = expectedMac;
        this.foundMac = foundMac;
    }

    /**
     * Did the MAC validation fail?
     *
     * @return Validation failed?
     */
    public synchronized boolean isValidationFailed() {
        return validationFailed;
    }

    /**
     * Sets whether the MAC validation failed
     *
     * @param validationFailed Validation failed?
     */
    public synchronized void setValidationFailed(boolean validationFailed) {
        this.validationFailed = validationFailed;
    }

    public synchronized boolean isValidationNotPossible() {
        return validationNotPossible;
    }

    public synchronized void setValidationNotPossible(boolean validationNotPossible) {
        this.validationNotPossible = validationNotPossible;
    }

    public synchronized String getExpectedMac() {
        return expectedMac;
    }

    public synchronized void setExpectedMac(String expectedMac) {
        this.expectedMac = expectedMac;
    }

    public synchronized String getFoundMac() {
        return foundMac;
    }

    public synchronized void setFoundMac(String foundMac) {
        this.foundMac = foundMac;
    }
}
