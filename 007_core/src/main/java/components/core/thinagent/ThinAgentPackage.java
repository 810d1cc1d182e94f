/*
 * Base for messages exchanged with an agent. Each one gets a fresh package id, and it can ask for
 * an acknowledgement or act as the acknowledgement of another package.
 */
package components.core.thinagent;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class ThinAgentPackage implements Serializable {
    private static final long serialVersionUID = 1969031375546922178L;

    public String packageId;
    public String ackPackageId;

    /**
     * No-argument constructor for deserialisers; it leaves packageId null.
     */
    protected ThinAgentPackage() {

    }

    public ThinAgentPackage(boolean waitForAck) {
        this.packageId = StringUtils.getUUDIString();
        this.waitForAck = waitForAck;
    }

    /**
     * The argument is stored as ackPackageId, meaning the id of the package being answered. The
     * new package still gets its own packageId.
     */
    public ThinAgentPackage(String ackPackageId) {
        this.packageId = StringUtils.getUUDIString();
        this.ackPackageId = ackPackageId;
    }

    public int expiration = 0;
    public boolean waitForAck = false;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp packageSendTimestamp;

    /**
     * Stamps the current time; call it just before sending so the timestamp reflects the send.
     */
    public void updateSendTimestamp() {
        packageSendTimestamp = new Timestamp(new Date().getTime());
    }

}
