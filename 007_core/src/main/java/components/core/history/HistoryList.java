/*
 * An ArrayList of history records with text search and sorting, where properties are read by name
 * through BeanUtils reflection. getFiltered returns a new list of the items in which any selected
 * property contains the search text, ignoring case. sortBy sorts the list in place with
 * StringSortComparator, which turns each property into a string, padding numbers and IPv4 octets
 * so that text order matches numeric order. Read failures are swallowed, so a property that cannot
 * be read counts as no match when filtering and as an empty string when sorting.
 */
package components.core.history;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

public class HistoryList<T> extends ArrayList<T> {

	public HistoryList<T> getFiltered(Map<String, Object> filters) {

		// A missing or null searchValue becomes "", so the result is a copy holding every element
		// in its original order.
		String searchValue = filters.get("searchValue") == null ? "" : filters.get("searchValue").toString();

		HistoryList<T> resList = new HistoryList<T>();

		for (T n : this) {

			if (!StringUtils.isNullOrEmpty(searchValue)) {
				// Get all Properties by string comparisation
				String[] fieldsExtra = new String[0];
				final String[] fields1 = new String[] { "name", "ipAddress", "hostName", "location", "macAddress", "contractNo", "customerNo",
						"customerName", "serviceId", "serialNo" };

				// The runtime class's simple name picks extra fields; other classes are checked
				// only against the common fields. The type-specific fields are checked first.
				if (n.getClass().getSimpleName().equalsIgnoreCase("TicketHistory")) {
					fieldsExtra = new String[] { "ticketAlertCode", "ticketAlertCodeDesc", "ticketDisplayText", "ticketTrainingLevelDesc",
							"ticketServerityLevelDesc", "externalTicketId", "ticketId", "ticketTypeDesc", "ticketAlertGroupDesc" };
				} else if (n.getClass().getSimpleName().equalsIgnoreCase("TonerOrderHistory")) {
					fieldsExtra = new String[] { "tonerOrderId", "orderRunId", "externalOrderId", "supplyPartNo", "supplyPartDescription",
							"tonerDescription" };
				} else if (n.getClass().getSimpleName().equalsIgnoreCase("EventHistory")) {
					fieldsExtra = new String[] { "eventType", "eventLevel", "eventDescription" };
				}

				boolean foundFirst = false;
				for (String field : fieldsExtra) {
					try {
						Object val = null;

						// Three desc fields are passed to getMethodValue under their field names,
						// ticketTypeDesc is read through its getter, and the rest are read as
						// properties.
						switch (field.toLowerCase()) {
						case "tickettypedesc":
							val = BeanUtils.getMethodValue(n, "getTicketTypeDesc");
							break;
						case "tickettrainingleveldesc":
						case "ticketserverityleveldesc":
						case "ticketalertgroupdesc":
							val = BeanUtils.getMethodValue(n, field);
							break;
						default:
							val = BeanUtils.getProperty(n, field);
							break;
						}

						if (val != null) {
							String value = String.valueOf(val);
							if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
								resList.add(n);
								foundFirst = true;
								// Stops at the first match, and foundFirst skips the common fields
								// so the item is not added twice.
								break;
							}
						}
					} catch (Exception e) {
					}
				}

				if (!foundFirst) {
					for (String field : fields1) {
						try {
							// A property that is not a String throws ClassCastException, which is
							// caught, so the field is skipped.
							String value = (String) BeanUtils.getProperty(n, field);

							if (value != null) {
								if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
									resList.add(n);
									break;
								}
							}
						} catch (Exception e) {
						}
					}

				}

			} else {
				resList.add(n);
			}

		}
		return resList;

	}

	/**
	 * Declared as an inner class so that it shares the list's T; the property is matched in lower
	 * case but passed to BeanUtils exactly as given.
	 */
	public class StringSortComparator implements Comparator<T> {
		private String property;
		private String direction;

		public StringSortComparator(String property, String direction) {
			this.property = property;
			this.direction = direction;
		}

		@Override
		public int compare(T o1, T o2) {
			String val1 = "";
			String val2 = "";
			switch (property.toLowerCase()) {
			case "ipaddress":
				try {
					String ip1 = (String) BeanUtils.getProperty(o1, property);
					String ip2 = (String) BeanUtils.getProperty(o2, property);

					if (!StringUtils.isNullOrEmpty(ip1)) {
						String[] ips1 = ip1.split("\\.");
						val1 = ips1.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips1[0], ips1[1], ips1[2], ips1[3]) : ip1;
					}
					if (!StringUtils.isNullOrEmpty(ip2)) {
						String[] ips2 = ip2.split("\\.");
						val2 = ips2.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips2[0], ips2[1], ips2[2], ips2[3]) : ip2;
					}
				} catch (IllegalAccessException | NoSuchFieldException e) {
				}
				break;
			case "alertcodedesc":
			case "alertleveldesc":
			case "alerttrainingleveldesc":
			case "alertgroupdesc":
			case "ticketserverityleveldesc":
			case "tickettrainingleveldesc":
			case "ticketalertgroupdesc":
			case "eventleveldesc":
			case "eventtypedesc":
				try {
					String desc1 = (String) BeanUtils.getMethodValue(o1, property);
					String desc2 = (String) BeanUtils.getMethodValue(o2, property);

					if (desc1 != null) {
						val1 = desc1;
					}
					if (desc2 != null) {
						val2 = desc2;
					}
				} catch (IllegalAccessException | SecurityException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
				break;
			case "tickettypedesc":
				try {
					String desc1 = (String) BeanUtils.getMethodValue(o1, "getTicketTypeDesc");
					String desc2 = (String) BeanUtils.getMethodValue(o2, "getTicketTypeDesc");

					if (desc1 != null) {
						val1 = desc1;
					}
					if (desc2 != null) {
						val2 = desc2;
					}
				} catch (IllegalAccessException | SecurityException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
				break;
			case "subunitdesc":
				try {
					String desc1 = (String) BeanUtils.getMethodValue(o1, "getSubUnitDesc");
					String desc2 = (String) BeanUtils.getMethodValue(o2, "getSubUnitDesc");

					if (desc1 != null) {
						val1 = desc1;
					}
					if (desc2 != null) {
						val2 = desc2;
					}
				} catch (IllegalAccessException | SecurityException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
				}
				break;
			case "tonercolorname":
				try {
					// String.valueOf turns a null color into the text "null".
					String desc1 = String.valueOf(BeanUtils.getProperty(o1, "tonerColor"));
					String desc2 = String.valueOf(BeanUtils.getProperty(o2, "tonerColor"));

					if (desc1 != null) {
						val1 = desc1;
					}
					if (desc2 != null) {
						val2 = desc2;
					}
				} catch (IllegalAccessException | SecurityException | NoSuchFieldException | IllegalArgumentException e) {
				}
				break;
			default:
				try {
					// A property is read as a field first; NoSuchFieldException falls back to
					// getMethodValue under the same name.
					Object op1 = BeanUtils.getProperty(o1, property);
					Object op2 = BeanUtils.getProperty(o2, property);

					if (op1 != null) {
						if (op1.getClass() == Integer.class || op1.getClass() == Long.class) {
							if (op1 != null) {
								// Integer and Long values are zero-padded to 12 characters, so 42
								// becomes "000000000042" and sorts before "000000000100".
								val1 = StringUtils.padLeft(op1.toString(), "0", 12);
							}
						} else {
							if (op1 != null) {
								val1 = op1.toString();
							}
						}
					}

					if (op2 != null) {
						if (op2.getClass() == Integer.class || op2.getClass() == Long.class) {
							if (op2 != null) {
								val2 = StringUtils.padLeft(op2.toString(), "0", 12);
							}
						} else {
							if (op2 != null) {
								val2 = op2.toString();
							}
						}
					}
				} catch (IllegalAccessException e) {
				} catch (NoSuchFieldException e) {

					try {
						Object op1 = BeanUtils.getMethodValue(o1, property);
						Object op2 = BeanUtils.getMethodValue(o2, property);

						if (op1 != null) {
							if (op1.getClass() == Integer.class || op1.getClass() == Long.class) {
								if (op1 != null) {
									val1 = StringUtils.padLeft(op1.toString(), "0", 12);
								}
							} else {
								if (op1 != null) {
									val1 = op1.toString();
								}
							}
						}

						if (op2 != null) {
							if (op2.getClass() == Integer.class || op2.getClass() == Long.class) {
								if (op2 != null) {
									val2 = StringUtils.padLeft(op2.toString(), "0", 12);
								}
							} else {
								if (op2 != null) {
									val2 = op2.toString();
								}
							}
						}
					} catch (IllegalAccessException | SecurityException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException e1) {

					}

				}
			}

			// "asc" in any case sorts ascending and any other direction sorts descending;
			// unreadable values stay "" and so come first when ascending.
			if (this.direction.toUpperCase().equals("ASC"))
				return val1.compareTo(val2);
			else
				return val2.compareTo(val1);
		}
	}

	public void sortBy(Map<String, String> sort) {
		// Only the first map entry is used, so an empty map makes next() throw
		// NoSuchElementException; Collections.sort is stable, so equal values keep their order.
		Collections.sort(this, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
	}

}
