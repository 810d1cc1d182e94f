/*
 * Checks that parseSubjectTplLine takes the subject template from the HTML title of a template and
 * keeps its placeholder unreplaced.
 */
package components.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.common.templates.TemplateParser;

import org.junit.jupiter.api.Test;

class NotificationBaseTest {

	@Test
	void subjectComesFromTemplateTitle() {
		NotificationBase n = new NotificationBase("agent-1");
		TemplateParser tpl = new TemplateParser();
		tpl.setTemplate("<html>\n<head><title>Alert on ${name}</title></head>\n<body>${alertDescription}</body></html>");
		n.parseSubjectTplLine(tpl);
		assertEquals("Alert on ${name}", n.subjectTpl);
	}
}
