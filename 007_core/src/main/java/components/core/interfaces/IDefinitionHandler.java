/*
 * Describes the store of device model definitions. It covers loading them, listing manufacturers
 * and a manufacturer's models, and fetching the ModelDefinition for a manufacturer and model. It
 * also hands out cleanup helpers for model, supply, manufacturer and firmware values. The load and
 * cleaner getters declare XMLStreamException and IOException, and mibWalk returns a DeviceWalker
 * for a target given as an address or a NetworkDevice.
 */
package components.core.interfaces;

import components.common.objects.StringValue;
import components.core.device.NetworkDevice;
import components.core.device.definition.DeviceCapabilities;
import components.core.device.definition.FirmwareCleanup;
import components.core.device.definition.ManufacturerCleanup;
import components.core.device.definition.ModelCleanup;
import components.core.device.definition.ModelDefinition;
import components.core.device.definition.SupplyCleanup;
import components.core.snmp.DeviceWalker;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public interface IDefinitionHandler {

    public void loadDefinitions() throws XMLStreamException, IOException;

    public boolean isDefinitionsAvailable();

    public boolean isKnownManufacturer(String aManufacturerId);

    public List<StringValue> getManufacturers();

    public List<StringValue> getModels(String aManufacturerId);

    public ModelDefinition getDefinition(String aManufacturer, String aModel);

    public DeviceWalker mibWalk(String address, DeviceCapabilities deviceCapabilities, String OID, boolean aforceWalk) throws Exception;
    
    /**
     * Both overloads take the device capabilities, a starting OID and a force flag; they differ
     * only in how the target is given.
     */
    public DeviceWalker mibWalk(NetworkDevice device, DeviceCapabilities deviceCapabilities, String OID, boolean aforceWalk) throws Exception;

    public ModelCleanup getModelCleaner() throws XMLStreamException, IOException;

    public SupplyCleanup getSupplyCleaner() throws XMLStreamException, IOException;

    public ManufacturerCleanup getManufacturerCleaner() throws XMLStreamException, IOException;

    public FirmwareCleanup getFirmwareCleaner() throws XMLStreamException, IOException;

    public boolean isEnableCrypt();

    /**
     * DeleteSource is a positional boolean after the file and manufacturer names.
     */
    public void importModelFile(String FileName, String Manufacturer, boolean DeleteSource) throws Exception;

    public boolean checkDefinitionPath();
}
