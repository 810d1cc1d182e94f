package components.base.locking;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.annotation.XmlTransient;

// Read/write lock that can tell where the holder of its write lock stands (for deadlock warnings)
public class OReentrantReadWriteLock extends ReentrantReadWriteLock {

    @XmlTransient
    public String getHolderStackTrace() {
        Thread owner = this.getOwner();
        if (owner != null) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement stackTraceElement : owner.getStackTrace()) {
                sb.append(stackTraceElement.toString());
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }
}
