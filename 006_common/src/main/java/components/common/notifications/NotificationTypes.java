/*
 * Kinds of notification, each coded by its declaration ordinal, so inserting or reordering
 * constants changes the stored codes; get returns null, not a default, for an unknown code.
 */
package components.common.notifications;

public enum NotificationTypes {
	counter,
	counterClearing,
	contingent,
	contingentClearing,
	contingentWarning,
	suppliesLevel,
	suppliesOrder,
	suppliesOrdered,
	suppliesChange,
	suppliesChangeRequest,
	ticket,
	alert,
	service,
	mibWalk,
	newDeviceNotification,
	eventNotification,
	trayLevelNotification,
	syncData;

	private int value;

	private NotificationTypes() {
		this.value = ordinal();
	}

	public int getValue() {
		return this.value;
	}

	public static NotificationTypes get(int value) {
		for (NotificationTypes l : NotificationTypes.values()) {
			if (l.value == value)
				return l;
		}
		return null;
	}
}
