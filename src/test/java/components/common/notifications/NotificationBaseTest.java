package components.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.templates.TemplateParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationBaseTest {

	@Test
	void subjectComesFromTemplateTitle() {
		NotificationBase n = new NotificationBase("agent-1");
		TemplateParser tpl = new TemplateParser();
		tpl.setTemplate("<html>\n<head><title>Alert on ${name}</title></head>\n<body>${alertDescription}</body></html>");
		n.parseSubjectTplLine(tpl);
		assertEquals("Alert on ${name}", n.subjectTpl);
	}

	@Test
	void missingBodyOrAttachmentFileFailsTheCheck(@TempDir Path dir) throws Exception {
		NotificationBase n = new NotificationBase("agent-1");
		n.attachment1 = Files.createFile(dir.resolve("Counter_1.csv")).toString();
		assertTrue(n.checkBody());
		assertTrue(n.checkAttachements());
		assertEquals("Counter_1.csv", n.getAttachmentDisplayName("attachment1"));

		n.attachment2 = dir.resolve("gone.xlsx").toString();
		n.bodyFile = dir.resolve("gone.html").toString();
		assertFalse(n.checkAttachements());
		assertFalse(n.checkBody());
	}
}
