// Stands in for com.adventnet.snmp.mibs.MibOperations of the commercial AdventNet WebNMS SNMP API
// (no registry serves it, and SNMP4J reads no MIBs): only the members this project calls. It reads
// the OID assignments (and INDEX clauses) of SMIv1/SMIv2 MIB text files into an OID tree, loading
// imported modules found beside the file; the SNMPv2-SMI roots are built in.
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibOperations {
	private static final Pattern NOISE = Pattern.compile("\"[^\"]*\"|--.*?(?:--|$)", Pattern.MULTILINE);
	private static final Pattern MODULE = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*::=\\s*BEGIN");
	private static final Pattern IMPORTS = Pattern.compile("\\bIMPORTS\\b([^;]*);");
	private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");
	private static final Pattern ASSIGN = Pattern.compile("(?<![\\w-])([a-z][\\w-]*)\\s+(?:OBJECT\\s+IDENTIFIER\\s*|"
			+ "(?:OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE|AGENT-CAPABILITIES)\\b"
			+ "([^:]*+(?::(?!:=)[^:]*+)*+))::=\\s*\\{([^}]*)\\}");
	private static final Pattern ARC = Pattern.compile("(?:([a-zA-Z][\\w-]*)\\()?(\\d+)\\)?");
	private static final Pattern INDEX = Pattern.compile("\\bINDEX\\s*\\{([^}]*)\\}");
	private static final String SMI_ROOTS = "iso 1,org iso 3,dod org 6,internet dod 1,directory internet 1,mgmt internet 2,"
			+ "mib-2 mgmt 1,transmission mib-2 10,experimental internet 3,private internet 4,enterprises private 1,"
			+ "security internet 5,snmpV2 internet 6,snmpDomains snmpV2 1,snmpProxys snmpV2 2,snmpModules snmpV2 3";

	private MibNode root;
	private final Map<String, MibNode> labels = new HashMap<>();
	private final Map<String, List<MibNode>> modules = new HashMap<>();

	public MibOperations() {
		unloadAllMibModules();
	}

	public void setLoadFromCompiledMibs(boolean compiled) {
		// only MIB text files are read
	}

	/** Loads the MIB module of the file (also tried with .txt, .mib, .my) and the modules it imports. */
	public synchronized void loadMibModules(String file) throws MibException, IOException {
		File f = find(new File(file).getAbsoluteFile().getParentFile(), new File(file).getName());
		if (f == null)
			throw new FileNotFoundException(file);
		load(f);
	}

	private static File find(File dir, String name) {
		for (String ext : new String[] { "", ".txt", ".mib", ".my" }) {
			File f = new File(dir, name + ext);
			if (f.isFile())
				return f;
		}
		return null;
	}

	private void load(File file) throws MibException, IOException {
		String text = NOISE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)).replaceAll(" ");
		Matcher m = MODULE.matcher(text);
		if (!m.find())
			throw new MibException("No MIB module in " + file);
		if (modules.containsKey(m.group(1)))
			return;
		List<MibNode> created = new ArrayList<>();
		modules.put(m.group(1), created);
		Matcher imports = IMPORTS.matcher(text);
		if (imports.find()) {
			for (Matcher from = FROM.matcher(imports.group(1)); from.find();) {
				File dep = find(file.getParentFile(), from.group(1));
				if (dep != null)
					load(dep);
			}
		}
		List<MatchResult> pending = new ArrayList<>();
		for (Matcher a = ASSIGN.matcher(text); a.find();)
			pending.add(a.toMatchResult());
		// an assignment whose parent comes later in the file waits for the next round
		for (boolean progress = true; progress;) {
			progress = false;
			for (Iterator<MatchResult> it = pending.iterator(); it.hasNext();) {
				MatchResult r = it.next();
				if (define(r.group(1), r.group(3), r.group(2), created)) {
					it.remove();
					progress = true;
				}
			}
		}
	}

	private boolean define(String name, String value, String body, List<MibNode> created) {
		String[] arcs = value.trim().split("\\s+");
		MibNode node = labels.get(arcs[0]);
		int i = 1;
		if (node == null) {
			if (!arcs[0].matches("\\d+"))
				return false;
			node = root;
			i = 0;
		}
		for (; i < arcs.length; i++) {
			Matcher arc = ARC.matcher(arcs[i]);
			if (!arc.matches())
				return false;
			int number = (int) Long.parseLong(arc.group(2));
			String label = i == arcs.length - 1 ? name : arc.group(1);
			MibNode child = node.children.get(number);
			if (child == null) {
				child = new MibNode(label, number, node);
				node.children.put(number, child);
				created.add(child);
			} else if (label != null) {
				child.label = label;
			}
			if (label != null)
				labels.put(label, child);
			node = child;
		}
		Matcher index = body == null ? null : INDEX.matcher(body);
		if (index != null && index.find()) {
			node.indexNames.clear();
			for (String s : index.group(1).split(","))
				node.indexNames.add(s.replace("IMPLIED", "").trim());
		}
		return true;
	}

	public synchronized void unloadMibModule(String module) {
		List<MibNode> nodes = modules.remove(module);
		for (MibNode n : nodes == null ? new ArrayList<MibNode>() : nodes) {
			n.parent.children.remove(n.number, n);
			if (n.label != null)
				labels.remove(n.label, n);
		}
	}

	public synchronized void unloadAllMibModules() {
		labels.clear();
		modules.clear();
		root = new MibNode(null, -1, null);
		for (String def : SMI_ROOTS.split(","))
			define(def.substring(0, def.indexOf(' ')), def.substring(def.indexOf(' ') + 1), null, new ArrayList<>());
	}

	/** The node named by a label ("sysDescr"), a path of labels or numbers (".iso.org", ".1.3.6") or a mix; null if none. */
	public synchronized MibNode getMibNode(String oid) {
		if (oid == null)
			return null;
		String[] arcs = oid.trim().replaceFirst("^\\.", "").split("\\.");
		MibNode node = labels.get(arcs[0]);
		int i = 1;
		if (node == null) {
			node = root;
			i = 0;
		}
		for (; node != null && i < arcs.length; i++) {
			String arc = arcs[i];
			MibNode parent = node;
			node = null;
			if (arc.matches("\\d+")) {
				node = parent.children.get((int) Long.parseLong(arc));
			} else {
				for (MibNode c : parent.children.values())
					if (arc.equals(c.label))
						node = c;
			}
		}
		return node == root ? null : node;
	}

	/** The deepest known node on the path of the OID; null if not even its first arc is known. */
	public synchronized MibNode getNearestNode(SnmpOID oid) {
		int[] arcs = (int[]) oid.toValue();
		MibNode node = root;
		for (int i = 0; arcs != null && i < arcs.length && node.children.containsKey(arcs[i]); i++)
			node = node.children.get(arcs[i]);
		return node == root ? null : node;
	}

	/** "Object ID: <OID in names>\n<TYPE>: <value>" */
	public String toTagString(SnmpVarBind vb) {
		String oid = vb.getObjectID().toString();
		MibNode n = getNearestNode(vb.getObjectID());
		if (n != null)
			oid = n.getOIDString() + oid.substring(n.getNumberedOIDString().length());
		return "Object ID: " + oid + "\n" + vb.getVariable().getTypeString() + ": " + vb.getVariable();
	}
}
