/*
 * Holds one queued notification mail as a data object that is stored as a table row, exchanged as
 * XML or JSON, and used to build export and attachment names. StoreMapper maps its public fields
 * to columns, except the four marked ColumnIgnore (prefix, subjectTpl, renderType, lines), which
 * are never read from a row. The constructor stamps createDate and recordTimestamp with the same
 * instant, and updateTimestamp later moves only recordTimestamp. Export names join the prefix,
 * optional group and run ids and a short date-time, and take .xlsx or .csv from renderType.
 */
package components.common.notifications;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.templates.TemplateParser;
import components.common.tplRenderer.RenderType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A notification mail waiting in the queue: recipients, subject, body (file) and up to three attachments.
 */
@XmlRootElement
@StoreMapper.Entity
public class NotificationBase {

	// a mail template carries its subject in its html title
	private static final Pattern titleTag = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public String notificationId;
	public String agentId;
	public int notificationType;
	/**
	 * Stored as the enum's ordinal, so the default smtp is 0.
	 */
	public int transportType = NotificationTransportTypes.smtp.getValue();
	public String recipientGroupId = "0";
	public String recipients = "";
	public String copyRecipients = "";
	public String subject = "";
	public String body = "";
	public String bodyFile = "";
	public String attachment1 = "";
	public String attachment1Name = "";
	public String attachment2 = "";
	public String attachment2Name = "";
	public String attachment3 = "";
	public String attachment3Name = "";
	public boolean isSend = false;
	public boolean cleaned = false;
	public int tryCount = 0;
	/**
	 * The adapter converts the Timestamp for XML and, through the JAXB introspector that
	 * JSONMapper pairs in, for JSON as well.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp createDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp sentDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp recordTimestamp;

	@StoreMapper.ColumnIgnore
	public String prefix = "";
	@StoreMapper.ColumnIgnore
	public String subjectTpl = "";
	@StoreMapper.ColumnIgnore
	public RenderType renderType;
	@StoreMapper.ColumnIgnore
	public int lines = 0;

	/**
	 * Both timestamps start out as the same Timestamp object until updateTimestamp gives
	 * recordTimestamp a new one.
	 */
	protected NotificationBase() {
		this.createDate = new Timestamp(new Date().getTime());
		this.recordTimestamp = this.createDate;
	}

	public NotificationBase(String agentId) {
		this();
		this.agentId = agentId;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	public String getExportName() {
		// The time is taken at call time, so two calls made at different moments can give
		// different names.
		return prefix + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportName(String groupName) {
		return prefix + groupName + "_" + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportName(String id, String groupName) {
		return prefix + groupName + "_" + id + "_" + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportFileName() {
		// With renderType excel the result is prefix, then the formatted time, then .xlsx.
		return getExportName() + getExportSuffix();
	}

	public String getExportFileName(String groupName) {
		return getExportName(groupName) + getExportSuffix();
	}

	public String getExportNameRunId(String groupName, String runId) {
		// Uses this notification's prefix; the three-argument form lets a caller pass another
		// prefix.
		return getExportNameRunId(prefix, groupName, runId);
	}

	public String getExportNameRunId(String namePrefix, String groupName, String runId) {
		return namePrefix + groupName + "_" + runId + "_" + StringUtils.FormatDateTimeShort(new Date());
	}

	public String getExportFileNameRunId(String runId) {
		// Unlike the overloads with a group name, this one leaves the group out: prefix + runId +
		// "_" + time + suffix.
		return prefix + runId + "_" + StringUtils.FormatDateTimeShort(new Date()) + getExportSuffix();
	}

	public String getExportFileNameRunId(String groupName, String runId) {
		return getExportNameRunId(groupName, runId) + getExportSuffix();
	}

	private String getExportSuffix() {
		// Any renderType other than excel, including null, gives .csv.
		return renderType == RenderType.excel ? ".xlsx" : ".csv";
	}

	public String getBody(String fileName) throws IOException {
		// Reads the whole file at once as UTF-8; a missing or unreadable file propagates as
		// IOException.
		return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
	}

	// false if a body file is named but missing
	public boolean checkBody() {
		// A null or empty bodyFile counts as valid.
		return StringUtils.isNullOrEmpty(bodyFile) || new File(bodyFile).isFile();
	}

	// false if a named attachment is missing
	public boolean checkAttachements() {
		for (String a : new String[] { attachment1, attachment2, attachment3 }) {
			if (!StringUtils.isNullOrEmpty(a) && !new File(a).isFile())
				return false;
		}
		return true;
	}

	// the display name of attachment1..3, or the file's own name
	public String getAttachmentDisplayName(String attachment) {
		// Any argument other than "attachment2" or "attachment3" selects attachment1; a null
		// argument throws NullPointerException at equals.
		String path = attachment1, name = attachment1Name;
		if (attachment.equals("attachment2")) {
			path = attachment2;
			name = attachment2Name;
		} else if (attachment.equals("attachment3")) {
			path = attachment3;
			name = attachment3Name;
		}
		if (!StringUtils.isNullOrEmpty(name))
			return name;
		// For example, path /tmp/out/report.csv with no display name gives report.csv, and an
		// empty path gives "".
		return StringUtils.isNullOrEmpty(path) ? "" : new File(path).getName();
	}

	// takes the subject template from the title of the template body
	protected void parseSubjectTplLine(TemplateParser tpl) {
		// With no template text the match runs on "" and subjectTpl keeps its value. DOTALL lets
		// the title span lines, and the reluctant group stops at the first </title>, so "<TITLE>
		// Meter readings </TITLE>" gives "Meter readings".
		Matcher m = titleTag.matcher(tpl.getTemplate() == null ? "" : tpl.getTemplate());
		if (m.find())
			subjectTpl = m.group(1).trim();
	}
}
