/*
 * Mutable holder for a mail message with its handled and failed flags, date and failure text.
 */
package components.agent.sync;

import jakarta.mail.Message;

import java.util.Date;

public class MarkMailSync {

	public boolean markFailed = false;
	public boolean markHandled = false;
	public Date markDate = null;
	public Message markMessage = null;
	public String failedText;
}
