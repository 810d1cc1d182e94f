/*
 * Abstract base that inherits locking from ReadWriteLockObject and holds an untyped reference to
 * an owning object, which subclasses set through either the constructor or setParent.
 */
package components.core.device;

import components.base.locking.ReadWriteLockObject;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public abstract class BaseParentObject extends ReadWriteLockObject {

    /**
     * Marked transient for XML binding, so the owner is not written out when a subclass is
     * marshalled.
     */
    @XmlTransient
    public Object parent = null;

    public BaseParentObject(Object parent) {
        this.parent = parent;
    }

    public BaseParentObject() {
    }

    @SuppressWarnings({"all"})
    @Override
    protected void finalize() throws Throwable {
        parent = null;
        super.finalize();
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

}
