/*
 * Builds the supplies order notification for one recipient group. build walks the group's devices,
 * holding each device's write lock, and handles every toner order that is not yet sent in the
 * current order run: it writes one line into an attachment renderer, one row into an HTML table
 * kept in memory and, when enabled, one label in an XLSX template. The table string is then placed
 * into the HTML body, and the subject is parsed from that body. buildCsvExport streams the same
 * attachment layout to a caller's stream for orders read from the store. setSend marks orders as
 * sent and persists them. The public run field must be set before build, because build reads
 * run.orderRunId.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSTemplate;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesOrder extends AgentNotificationBase {
	
	private final String bodyTemplate = "SuppliesOrder"; 
	private final String csvTemplate = "SuppliesOrder"; 
	private final String labelTemplate = "SuppliesLabel"; 
	private final String tableTemplate = "SuppliesOrder"; 
	
	/**
	 * Used both for the label file written to disk and for the attachment name shown to
	 * recipients, so the two names stay equal.
	 */
	private String labelPrefix = "SupplyLabels_";
	
	/**
	 * Order run whose id goes into every generated file name and decides which orders build still
	 * treats as unsent; build fails on its first file name if this is null.
	 */
	public OrderRun run;
	
	/**
	 * Reads the renderer type from the agent's notification config once, here, so the attachment
	 * format follows the config as it was when the object was built.
	 */
	public SuppliesOrder(String agentId) {
		super(agentId);
		this.prefix = "Orders_";
		this.notificationType = NotificationTypes.suppliesOrder.getValue();
		this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesRenderer());
	}
	
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices ) throws SQLException, IOException, Exception {

		boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
		// Every character other than ASCII letters, digits, dot and hyphen becomes an underscore,
		// so "Sales & Ops" becomes "Sales___Ops" and can be used inside file names.
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc bodyFile = this.loadDocTemplate(bodyTemplate, groupName);
		FieldRenderer attachmentFile = AgentManager.getInstance()
				.getNotificationHandler(agentId)
				.loadRendererTemplate(csvTemplate, groupName, renderType);
		attachmentFile.setReportName(this.getExportName());
		HTMLTable tableFile = this.loadBodyTableTemplate(tableTemplate, groupName);
		// The attachment and the label go under the attachment path and the HTML body under the
		// notification path; all three names carry the run id, so each run writes separate files.
		String attachmentName = AgentManager.getInstance()
				.getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + this.getExportFileNameRunId(groupName, run.orderRunId);
		String labelName = AgentManager.getInstance()
				.getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + this.getExportNameRunId(labelPrefix, groupName, run.orderRunId) + ".xlsx";
		String bodyName = AgentManager.getInstance()
				.getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportNameRunId(groupName, run.orderRunId) + ".html";
		
		// Extra counter columns must be inserted before the table header is rendered and before
		// any row is filled, or the header and rows would lack them.
		if ( appendExtendedCounters ) {
			this.appendExtendedCounters(attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
			this.appendExtendedCounters(tableFile,  AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
		} 			
		
		// The table is rendered into a string rather than a file, which is why open gets an empty
		// path; the string is injected into the body as orderTable at the end.
		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();
		
		XLSTemplate lblFile = null;
		// lblFile stays null when labels are disabled in the config, and every later label step
		// checks for null.
		if ( AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isIncSuppliesLabels() ) {
			lblFile = this.loadLabelTemplate(labelTemplate, groupName);
			lblFile.open(labelName);
		}
		((IORenderer) attachmentFile).openOut(attachmentName);
		// Counts devices visited, not rendered order lines, so a device without open orders still
		// adds one.
		this.lines = 0;
		int lblCount = 0;
		for ( NetworkDevice d : groupDevices ) {
			// The lock is held for the whole device, so its toners and orders stay stable while
			// they are read, and the finally block releases it even when rendering fails.
			d.getWriteLock();
			try {
				this.lines++;
				// Device-level fields are filled once per device; each order below then overwrites
				// only its toner, order, level and counter groups before a line is rendered. A
				// device with three open orders therefore gives three lines that share the same
				// device, contact and manager values.
				attachmentFile.clearFieldValues();
				tableFile.clearFieldValues();
				Contact contact = d.getContact();
				Contact manager = d.getManager();
				attachmentFile.fillFieldValues(d, null);
				attachmentFile.fillFieldValues(d.printDevice, null);
				attachmentFile.setFieldValueBySourceName("", "manufacturerModel", d.manufacturer + " " + d.model);
				attachmentFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(d.contractType).getDisplayValue());
				attachmentFile.fillFieldValues(d.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				attachmentFile.setFieldValueBySourceName("manager","fqName",manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager","fqName2",manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager","fqName3",manager.fqName3());

				tableFile.fillFieldValues(d, null);
				tableFile.fillFieldValues(d.printDevice, null);
				tableFile.setFieldValueBySourceName("", "manufacturerModel", d.manufacturer + " " + d.model);
				tableFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(d.contractType).getDisplayValue());
				tableFile.fillFieldValues(d.getGroup(), null);
				tableFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				tableFile.fillFieldValues(contact, "location");
				// The table and the labels get the address parts set explicitly; the attachment
				// does not.
				tableFile.setFieldValueBySourceName("location", "addressPart1", contact.getAddressPart1());
				tableFile.setFieldValueBySourceName("location", "addressPart2", contact.getAddressPart2());
				tableFile.fillFieldValues(manager, "manager");
				tableFile.setFieldValueBySourceName("manager","fqName",manager.fqName());
				tableFile.setFieldValueBySourceName("manager","fqName2",manager.fqName2());
				tableFile.setFieldValueBySourceName("manager","fqName3",manager.fqName3());
				
				if ( lblFile != null ) {
					lblFile.fillFieldValues(d, null);
					lblFile.fillFieldValues(d.printDevice, null);
					lblFile.fillFieldValues(d.getGroup(), null);
					lblFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
					lblFile.fillFieldValues(contact, "location");
					lblFile.setFieldValueBySourceName("location", "addressPart1", contact.getAddressPart1());
					lblFile.setFieldValueBySourceName("location", "addressPart2", contact.getAddressPart2());
					lblFile.fillFieldValues(manager, "manager");
					lblFile.setFieldValueBySourceName("manager","fqName",manager.fqName());
					lblFile.setFieldValueBySourceName("manager","fqName2",manager.fqName2());
					lblFile.setFieldValueBySourceName("manager","fqName3",manager.fqName3());
				}				
				
				// only add toner, when order is set
				for ( Toner t : d.printDevice.toners) {
					// Null entries in the order list are skipped; an order counts only while
					// checkOrderSend for the current run id returns false.
					for ( TonerOrder order : t.tonerOrders) {
						if ( order != null) {
							// to be ordered
							if ( ! order.checkOrderSend(run.orderRunId)  ) {
								TonerLevel tonerLevel = AgentManager.getInstance()
										.getStoreHandler(agentId)
										.getTonerLevel(t, order.tonerLevelId);
								PrintCounter printCounter = AgentManager.getInstance()
										.getStoreHandler(agentId)
										.getPrintCounter(d, order.counterId);
				
								// Stays empty unless both the level and the toner description
								// exist. Manual orders use orderManual with description and
								// percent; pack orders use orderString with the pack threshold;
								// all others use orderString with the normal threshold. An
								// estimated date, when present, is appended in dd.MM.yyyy form.
								String orderString = "";
								if ( tonerLevel != null && t.tonerDescription != null ) {
									if ( order.manualOrder ) {
										orderString = String.format(ThreadLocalizer.getRestLocalizer().orderManual, t.tonerDescription,
				                        		tonerLevel.tonerPercentLevel);									
									} else if ( order.packOrder ) {
										orderString = String.format(ThreadLocalizer.getRestLocalizer().orderString, t.tonerDescription,
				                        		tonerLevel.tonerPercentLevel, t.getTonerOrderPackThresholdValue());
									}
									else {
										orderString = String.format(ThreadLocalizer.getRestLocalizer().orderString, t.tonerDescription,
				                        		tonerLevel.tonerPercentLevel, t.getTonerOrderThresholdValue());
									}
									if ( t.estimatedDate != null ) {
										orderString += " " + String.format(ThreadLocalizer.getRestLocalizer().orderReach, new SimpleDateFormat("dd.MM.yyyy").format(t.estimatedDate));
									}
								}
								
								
								// Each group is cleared before it is refilled, so a null
								// tonerLevel or printCounter leaves empty fields instead of
								// carrying over the previous order's values.
								attachmentFile.clearFieldValues("Toner");
								attachmentFile.fillFieldValues(t, null);
								attachmentFile.clearFieldValues("TonerOrder");
								attachmentFile.fillFieldValues(order, null);
								attachmentFile.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
								attachmentFile.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
								attachmentFile.clearFieldValues("TonerLevel");
								attachmentFile.fillFieldValues(tonerLevel, null);
								attachmentFile.clearFieldValues("counter", "PrintCounter");
								attachmentFile.fillFieldValues(printCounter, "counter");
								attachmentFile.setFieldValueBySourceName("orderAmount", 1);
								attachmentFile.setFieldValueBySourceName("", "orderString", orderString);

								tableFile.clearFieldValues("Toner");
								tableFile.fillFieldValues(t, null);
								tableFile.clearFieldValues("TonerOrder");
								tableFile.fillFieldValues(order, null);
								tableFile.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
								tableFile.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
								tableFile.clearFieldValues("TonerLevel");
								tableFile.fillFieldValues(tonerLevel, null);
								tableFile.clearFieldValues("counter", "PrintCounter");
								// Only the table also clears the TCounterRow group and then fills
								// printCounter.tCounter under "counter"; it does so only when a
								// print counter exists.
								tableFile.clearFieldValues("counter", "TCounterRow");
								tableFile.fillFieldValues(printCounter, "counter");
								tableFile.setFieldValueBySourceName("orderAmount", 1);
								tableFile.setFieldValueBySourceName("", "orderString", orderString);
								if ( printCounter != null ) {
									tableFile.fillFieldValues(printCounter.tCounter, "counter");
								}

								
								// Each configured counter column takes its value from
								// printCounter.tCounter; when either the print counter or its
								// tCounter is missing, both outputs get the fixed value -99999.
								if ( appendExtendedCounters) {
									for ( TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() ) {
										if ( printCounter != null ) {
											if ( printCounter.tCounter != null ) {
												attachmentFile.setFieldValueBySourceName(counter.counterName, counter.getRowValue(printCounter.tCounter));
												tableFile.setFieldValueBySourceName(counter.counterName, counter.getRowValue(printCounter.tCounter));
											} else {
												attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
												tableFile.setFieldValueBySourceName(counter.counterName, -99999);
											}
										} else {
											attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
											tableFile.setFieldValueBySourceName(counter.counterName, -99999);
										}
									}
								}
								
								// Later checks override earlier ones: a canceled order is RED even
								// if it is manual or pack, a pack order beats manual (GREEN), and
								// an order that is none of these stays BLACK. For example, manual
								// plus canceled gives RED.
								String color = "BLACK";
								if ( order.manualOrder ) color = "BLUE";
								if ( order.packOrder ) color = "GREEN";
								if ( order.orderCanceled ) color = "RED";
								((IORenderer) attachmentFile).renderLine(color);
								tableFile.renderTableLine(color);
								
								// Canceled orders get no label. lblCount counts only rendered
								// labels, so the index passed to renderTemplate starts at 1 and
								// has no gaps.
								if ( lblFile != null && !order.orderCanceled ) {
									lblFile.clearFieldValues("Toner");
									lblFile.fillFieldValues(t, null);
									lblFile.clearFieldValues("TonerOrder");
									lblFile.fillFieldValues(order, null);
									lblFile.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
									lblFile.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
									lblFile.clearFieldValues("TonerLevel");
									lblFile.fillFieldValues(tonerLevel, null);
									lblFile.clearFieldValues("counter", "PrintCounter");
									lblFile.fillFieldValues(printCounter, "counter");
									lblCount++;
									lblFile.renderTemplate(lblCount);
								}
							}	
								
						}
					}
				}
				
			} catch (Exception e) {
				// The error is reported against the device, then rethrown as LoggedException,
				// which ends the whole build at this device.
				AgentErrorHandler.handleException(e,d);
				throw new LoggedException(e);
			} finally {
				d.releaseWriteLock();
			}
		}
		
		
		((IORenderer) attachmentFile).closeOut();
		// The table must be ended and closed before getString is read into the body below, so the
		// order string is complete.
		tableFile.renderTableEnd();
		tableFile.close();
		bodyFile.open(bodyName);
		bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
		bodyFile.fillFieldValues(group, "");
		bodyFile.setFieldValueBySourceName("orderTable", tableFile.getString());
		// The subject is parsed from subjectTpl using the fields already filled into the body,
		// before the linefeed template is set and the body is rendered.
		this.subject = bodyFile.parseTemplate(this.subjectTpl);
		bodyFile.setHtmlLinefeedsTpl();
		bodyFile.render();
		bodyFile.close();
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
		this.attachment1 = attachmentName;
		// The display name of the attachment is built from the run id alone, while the file on
		// disk also carries the group name.
		this.attachment1Name = this.getExportFileNameRunId(run.orderRunId);
		
		// The second attachment is set only when labels were produced; the label file is closed
		// here, after all labels are rendered.
		if ( lblFile != null ) {
			this.attachment2 = labelName;
			this.attachment2Name = this.getExportNameRunId(labelPrefix, groupName, run.orderRunId) + ".xlsx";
			lblFile.close();
		}

	}
	
	/**
	 * Inserts one Long column for each counter at the position of the "tCounters" field,
	 * incrementing the index so the columns keep the list's order. For example, with the field at
	 * index 4 and counters A and B, A goes in at 4 and B at 5. Nothing is inserted unless the
	 * index is greater than zero.
	 */
	private void appendExtendedCounters(FieldRenderer renderer, TCounterList tCounters) {
		RenderField tcounters = renderer.getFieldBySourceName("tCounters");
		int idx = renderer.getFieldIndex(tcounters);
		if ( idx > 0 ) {
			for ( TCounter tCounter : tCounters ) {
				renderer.addField(idx, tCounter.counterName,tCounter.counterName, "",FieldTypes.Long, "");
				idx++;
			}
		}
	}
	
	/**
	 * Writes to the caller's stream and loads the template with an empty group name. Orders come
	 * from the store rather than the in-memory lists, with no sent check and no line colour.
	 */
	public void buildCsvExport(List<NetworkDevice> groupDevices, OutputStream stream, String orderRunId) throws SQLException, IOException, Exception {
		
		boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();
		
		FieldRenderer attachmentFile = AgentManager.getInstance()
				.getNotificationHandler(agentId)
				.loadRendererTemplate(csvTemplate, "", renderType);
		if ( appendExtendedCounters ) {
			this.appendExtendedCounters(attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
		} 			
		
		attachmentFile.setReportName(this.getExportName());
		
		((IORenderer) attachmentFile).openOut(stream);		
		this.lines = 0;
		for ( NetworkDevice d : groupDevices ) {
			
			// Devices without a print device are skipped and not counted in lines.
			if ( d.printDevice == null ) continue;
			
			d.getWriteLock();
			try {
				this.lines++;
				
				attachmentFile.clearFieldValues();
				Contact contact = d.getContact();
				Contact manager = d.getManager();
				attachmentFile.fillFieldValues(d, null);
				attachmentFile.fillFieldValues(d.printDevice, null);
				attachmentFile.fillFieldValues(d.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				attachmentFile.setFieldValueBySourceName("manager","fqName",manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager","fqName2",manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager","fqName3",manager.fqName3());
				String filter = "";
				if ( !StringUtils.isNullOrEmpty(orderRunId)) {
					// Single quotes are doubled, so O'1 gives orderRunId = 'O''1'. A null or empty
					// id leaves the filter empty.
					filter = String.format("orderRunId = '%s'", orderRunId.replace("'", "''"));
				}
				List<TonerOrder> tonerOrders = AgentManager.getInstance()
						.getStoreHandler(agentId)
						.getTonerOrders(d, filter, null, 0,0);
				for ( TonerOrder order : tonerOrders) {
					// Orders whose toner id is not among the device's toners are skipped.
					Toner t = d.printDevice.toners.getById(order.tonerId);
					if ( t != null ) {
						TonerLevel tonerLevel = AgentManager.getInstance()
								.getStoreHandler(agentId)
								.getTonerLevel(t, order.tonerLevelId);
						PrintCounter printCounter = AgentManager.getInstance()
								.getStoreHandler(agentId)
								.getPrintCounter(d, order.counterId);
						attachmentFile.clearFieldValues("Toner");
						attachmentFile.fillFieldValues(t, null);
						attachmentFile.clearFieldValues("TonerOrder");
						attachmentFile.fillFieldValues(order, null);
						attachmentFile.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
						attachmentFile.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
						attachmentFile.clearFieldValues("TonerLevel");
						attachmentFile.fillFieldValues(tonerLevel, null);
						attachmentFile.clearFieldValues("counter", "PrintCounter");
						attachmentFile.fillFieldValues(printCounter, "counter");
						if ( appendExtendedCounters) {
							for ( TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() ) {
								if ( printCounter != null ) {
									if ( printCounter.tCounter != null ) {
										attachmentFile.setFieldValueBySourceName(counter.counterName, counter.getRowValue(printCounter.tCounter));
									} else {
										attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
									}
								} else {
									attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
								}
							}
						}
						((IORenderer) attachmentFile).renderLine();
						
					}
				}
				
			} finally {
				// With no catch block, exceptions propagate unchanged, and closeOut below is not
				// reached; the lock is still released.
				d.releaseWriteLock();
			}
		}
		((IORenderer) attachmentFile).closeOut();
		
	}	
	
	/**
	 * Every device's print device is iterated, so the list is expected to hold devices that have
	 * one. For each toner not yet sent for id, each unsent order is marked and persisted; the
	 * device and toner timestamps are then updated and both are persisted, even when no order
	 * changed.
	 */
	public void setSend(List<NetworkDevice> groupDevices, String id ) throws SQLException, IOException, Exception {
		for ( NetworkDevice d : groupDevices ) {
			d.getWriteLock();
			try {
				for ( Toner t : d.printDevice.toners) {
					if ( ! t.checkOrderSend(id) ) {
						for ( TonerOrder order : t.tonerOrders) {
							if ( ! order.tonerOrderSend ) {
								order.setSend();
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistTonerOrder(d, order);
							}
						}
						d.updateTimestamp();
						t.updateTimestamp();				
						AgentManager.getInstance()
								.getStoreHandler(agentId).persistDevice(d);
						AgentManager.getInstance()
								.getStoreHandler(agentId).persistToner(d, t);
					}
				}							
			} finally {
				d.releaseWriteLock();
			}
		}
	}
	
}
