/*
 * Compares two NetworkDevice snapshots into a list of ChangedItem entries through the
 * ChangedItemsList machinery, keyed by the deviceId property and set up with NetworkDevice and
 * PrintDevice as tracked types.
 */
package components.core.changedItems;

import components.common.changedItems.ChangedItem;
import components.common.changedItems.ChangedItemsList;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceChangesTracker extends ChangedItemsList<NetworkDevice> {

	public DeviceChangesTracker() {
		super(NetworkDevice.class.getSimpleName());

		// Set before the tracked types are filled, so the id property is already in place while
		// they are registered.
		objectIdProperty = "deviceId";
		fillTrackedItems(true, NetworkDevice.class);
		fillTrackedItems(false, PrintDevice.class);
	}

	@Override
	public List<ChangedItem> buildChangedItems(NetworkDevice oldObject, NetworkDevice newObject)
			throws IllegalAccessException, NoSuchFieldException {
		// Adds no behaviour; the result and any reflection exceptions come straight from the base
		// comparison.
		return super.buildChangedItems(oldObject, newObject);
	}
}
