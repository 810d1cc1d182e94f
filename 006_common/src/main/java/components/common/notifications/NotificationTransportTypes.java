/*
 * Transport kinds of a notification, each coded by its ordinal: smtp 0, http 1, https 2.
 */
package components.common.notifications;

public enum NotificationTransportTypes {
	smtp,
	http,
	https;

	private int value;

	private NotificationTransportTypes() {
		this.value = ordinal();
	}

	public int getValue() {
		return this.value;
	}
}
