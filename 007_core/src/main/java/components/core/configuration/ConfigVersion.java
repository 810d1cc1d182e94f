/*
 * Reports the required configuration schema version, 1, both through ConfigBase's currentVersion
 * hook and through the public actualVersion method.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ConfigVersion extends ConfigBase {
    @XmlTransient
    public static final int requiredVersion = 1;

    @Override
    protected int currentVersion() {
        return requiredVersion;
    }

    /**
     * Public route to the protected version hook.
     */
    public int actualVersion() {
        return currentVersion();
    }
}
