/*
 * Holds the SNMP MIB settings: the list of MIB file names to load and the name of the translator
 * used for MIB details, with defaults set on construction and synchronized accessors.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Snmp Configuration class
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class MibConfig extends ConfigBase {

    @Override
    protected int currentVersion()
    {
        // Schema version 0 for this config type.
        return 0;
    }

    //complete loaded mib files
    private String[] mibFiles = new String[]{
            "RFC1213-MIB",
            "Printer-MIB"
    };

    //translator for mib details
    private String mibTranslator = "MIBTranslatorWebNMS";

    /**
     * Returns the array itself, so element edits by a caller change this config.
     */
    public synchronized String[] getMibFiles()
    {
        return mibFiles;
    }

    public synchronized void setMibFiles(String[] mibFiles)
    {
        this.mibFiles = mibFiles;
    }

    public synchronized String getMibTranslator()
    {
        return mibTranslator;
    }

    public synchronized void setMibTranslator(String mibTranslator)
    {
        this.mibTranslator = mibTranslator;
    }
}
