/*
 * A list of remote commands that refuses duplicates on insertion and returns filtered copies by
 * command, device and toner. Two entries count as duplicates when their command, device id, toner
 * id and string value all match. Each insert scans the whole list, and sorting reorders the list
 * in place by command priority.
 */
package components.core.sync;

import components.core.interfaces.CommandEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class RemoteCommandList extends ArrayList<RemoteCommand> {
	public RemoteCommandList getByCmd(CommandEnum cmd) {
		RemoteCommandList result = new RemoteCommandList();
		for (RemoteCommand r : this) {
			if (r.remoteCmd == cmd) {
				result.add(r);
			}
		}
		return result;
	}
	public RemoteCommandList getByCmdDeviceId(CommandEnum cmd, String deviceId) {
		RemoteCommandList result = new RemoteCommandList();
		for (RemoteCommand r : this) {
			if (r.remoteCmd == cmd && r.deviceId.equals(deviceId)) {
				result.add(r);
			}
		}
		return result;
	}
	public RemoteCommandList getByCmdDeviceIdTonerId(CommandEnum cmd, String deviceId, String tonerId) {
		RemoteCommandList result = new RemoteCommandList();
		for (RemoteCommand r : this) {
			if (r.remoteCmd == cmd && r.deviceId.equals(deviceId) && r.tonerId.equals(tonerId)) {
				result.add(r);
			}
		}
		return result;
	}
	/**
	 * Objects.equals lets null ids or values match each other, unlike the equals calls in the
	 * filters above.
	 */
	public RemoteCommandList getByCmd(RemoteCommand cmd) {
		RemoteCommandList result = new RemoteCommandList();
		for (RemoteCommand r : this) {
			if (r.remoteCmd==cmd.remoteCmd && Objects.equals(r.deviceId, cmd.deviceId) && Objects.equals(r.tonerId, cmd.tonerId) && Objects.equals(r.stringValue, cmd.stringValue)) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Collections.sort is stable, so commands of equal priority keep their insertion order; lower
	 * prio values come first.
	 */
	public RemoteCommandList sortByPrio() {
		Collections.sort(this, new Comparator<RemoteCommand>() {
			
			@Override
			public int compare(RemoteCommand o1, RemoteCommand o2) {
				if (o1.remoteCmd.prio<o2.remoteCmd.prio) {
					return -1;
				} else if (o1.remoteCmd.prio>o2.remoteCmd.prio) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		return this;
		
	}
	@Override
	public boolean add(RemoteCommand cmd) {
		// A matching entry leaves the list unchanged and makes add return false.
		RemoteCommandList result = this.getByCmd(cmd);

		if (result.size()==0) {
			return super.add(cmd);
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends RemoteCommand> cmds) {
		// Each element is checked against the list including those already added from cmds, so
		// repeats within cmds are dropped too; the method returns true even when nothing was
		// added.
		for (RemoteCommand cmd : cmds) {
			RemoteCommandList result = this.getByCmd(cmd);
			if (result.size()==0) {
				super.add(cmd);
			}
		}
		return true;
	}
	
	
}
