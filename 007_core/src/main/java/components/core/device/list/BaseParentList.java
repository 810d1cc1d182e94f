/*
 * A lock-protected list that keeps a reference to its owning object and can hand a new owner down
 * to its elements. setParent stores the owner, then forwards it to each element whose direct
 * superclass is BaseParentObject.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.BaseParentObject;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlTransient;

public class BaseParentList<T> extends ReadWriteLockList<T> {
	@XmlTransient
	public Object parent = null;

	@SuppressWarnings("unused")
	protected BaseParentList() {
		super();
	}

	public BaseParentList(Object parent) {
		super();
		this.parent = parent;
	}

	@Override
	protected void finalize() throws Throwable {
		parent = null;
		super.finalize();
	}

	public void setParent(Object parent) {
		this.parent = parent;
		@SuppressWarnings("rawtypes")
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			// Only direct subclasses match; a plain BaseParentObject instance or a deeper subclass
			// keeps its old parent.
			if (o.getClass().getSuperclass().equals(BaseParentObject.class))
				((BaseParentObject) o).setParent(parent);
		}
	}

}
