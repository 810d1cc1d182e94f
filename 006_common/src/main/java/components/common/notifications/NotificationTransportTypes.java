package components.common.notifications;

public enum NotificationTransportTypes {
	smtp,
	http,
	https;

	private int value;

	private NotificationTransportTypes() {
		this.value = ordinal();
	}

	public String getName() {
		return name();
	}

	public int getValue() {
		return this.value;
	}

	public static NotificationTransportTypes get(int value) {
		for (NotificationTransportTypes l : NotificationTransportTypes.values()) {
			if (l.value == value)
				return l;
		}
		return null;
	}
}
