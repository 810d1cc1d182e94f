/*
 * Starts a Watchdog and parks the main thread on its monitor, unless the first argument is "stop",
 * which stops the static watchdog and exits.
 */
package agent.watchdog;

public class Main {
    public static Watchdog watchdog;
    
    public static void main(String[] args) {
        if (args.length > 0) {
            if ("stop".equals(args[0])) {
                stop(args);
            } else {
                start(args);
            }
        } else {
            start(args);
        }
    }

    public static void stop(String[] args) {
        try {
            watchdog.stop();
            watchdog = null;
        } catch (Exception ex) {
            // Any exception while stopping ends the process with status 1, while success exits
            // with 0.
            System.exit(1);
        }
        System.exit(0);
    }

    public static void start(String[] args) {
        try {
            watchdog = new Watchdog();
            watchdog.start();
            attachShutDownHook();
            // Blocks main until another thread notifies on the watchdog object, then prints
            // Finished.
            synchronized (watchdog) {
                watchdog.wait();
            }

            System.out.println("Finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void attachShutDownHook() {
        // The hook runs when the JVM shuts down and stops the watchdog.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                watchdog.stop();
            }
        });
    }
}
