/*
 * Base for trap listeners with two implementations chosen by name at runtime. getNewInstance maps
 * "v1" or "v2" to a class name, loads that class by reflection and calls its (MibTranslator,
 * SnmpTrapHandler) constructor. The base keeps the listening settings, port 162 and community
 * "public" by default, along with the handler and translator. Subclasses provide start, stop and
 * discard and report their state through setStarted.
 */
package components.snmp;

import java.lang.reflect.InvocationTargetException;

public abstract class SnmpTrapReceiver {
    private static String implementationv1 = "components.snmp.SnmpTrapReceiverWebNMS";
    private static String implementationv2 = "components.snmp.SnmpTrapReceiverSnmp4J";

    public enum SnmpTrapVersion {
        V1, V2
    };

    protected MibTranslator mibTranslator;
    protected SnmpTrapHandler trapHandler;
    /**
     * Only subclasses change this, through setStarted; it is false until then.
     */
    private boolean started = false;
    private String community = "public";
    private int port = 162;

    public synchronized int getPort() {
        return this.port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized String getCommunity() {
        return community;
    }

    public synchronized void setCommunity(String community) {
        this.community = community;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    protected synchronized void setStarted(boolean started) {
        this.started = started;
    }

    public MibTranslator getMibTranslator() {
        return mibTranslator;
    }

    protected void setMIBTranslator(MibTranslator mibTranslator) {
        this.mibTranslator = mibTranslator;
    }

    public synchronized SnmpTrapHandler getTrapHandler() {
        return trapHandler;
    }

    public synchronized void setTrapHandler(SnmpTrapHandler trapHandler) {
        this.trapHandler = trapHandler;
    }

    public abstract void start() throws SnmpException;

    public abstract void stop();

    public abstract void discard();

    public static SnmpTrapReceiver getNewInstance(MibTranslator mibTranslator, SnmpTrapHandler trapHandler, String implementation)
            throws SnmpException {
        // The match ignores case. Any other name, e.g. "v3", leaves the bare string "v1" rather
        // than the WebNMS class name, so the lookup below searches for a class literally named v1.
        // A null implementation throws NullPointerException here.
        String usedImplementation = "v1";
        if (implementation.equalsIgnoreCase("v1")) {
            usedImplementation = implementationv1;
        } else if (implementation.equalsIgnoreCase("v2")) {
            usedImplementation = implementationv2;
        }

        try {
            // The chosen class needs a public constructor taking exactly these two types, since
            // getConstructor finds only public ones.
            return (SnmpTrapReceiver) Class.forName(usedImplementation)
                    .getConstructor(MibTranslator.class, SnmpTrapHandler.class)
                    .newInstance(mibTranslator, trapHandler);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            // Every reflective failure surfaces as SnmpException wrapping the original, including
            // an exception thrown inside the constructor, which arrives as
            // InvocationTargetException.
            throw new SnmpException(e);
        }
    }
}
