// Stands in for com.adventnet.snmp.snmp2.SecurityProvider of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): the tables of the security models; only USM (model 3) is kept.
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserTable;

public class SecurityProvider {
	private final USMUserTable usmTable = new USMUserTable();

	public Object getTable(int securityModel) {
		return securityModel == 3 ? usmTable : null;
	}
}
