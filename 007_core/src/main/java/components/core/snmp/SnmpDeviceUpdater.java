/*
 * Runs SNMP updates for lists of NetworkDevice objects on a shared fixed thread pool, one
 * SnmpDeviceUpdateWorker per device. Each updateDevices call registers a job under a process-wide
 * increasing id with a CountDownLatch sized to its device count, and that latch is handed to every
 * worker of the job. waitFinished polls the latches and, through checkStaled, treats the jobs as
 * stuck when their total remaining count has not changed for the configured minutes, then cancels
 * and interrupts the unfinished workers. Both waitFinished variants and finish shut the pool down,
 * and the next updateDevices builds a new one.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides access to multithreaded snmp device update
 */
public class SnmpDeviceUpdater {
    /**
     * Shared by all instances so job ids stay distinct across updaters; read and incremented only
     * while holding jobIdLock.
     */
    private static int jobId = 1;
    private static final Lock jobIdLock = new ReentrantLock();
    /**
     * Static, so every init overwrites it with the configured value for all instances.
     */
    private static int staledDetectionMinutes = 5;
    public long lastRemaining;
    public Calendar remainingStamp;

    /**
     * Returns true only after the summed remaining latch count across all jobs has stayed at the
     * same nonzero value for longer than staledDetectionMinutes: the first repeat sets
     * remainingStamp, later repeats compare against it, and any change clears it. With 5 minutes,
     * seeing 12, then 12 (stamp set at t), then 12 again after t plus 5 minutes returns true.
     * Always false while the data injector is enabled.
     */
    public boolean checkStaled() {
        if (SnmpDataInjector.injectorEnabled)
            return false;
        long remaining = 0;
        for (countdownJob c : countDownList.values())
            remaining += c.countDownLatch.getCount();
        if (remaining == lastRemaining && remaining != 0) {
            if (remainingStamp == null) {
                remainingStamp = Calendar.getInstance();
                remainingStamp.setTime(new Date());
            } else {
                Calendar cur = Calendar.getInstance();
                cur.add(Calendar.MINUTE, -staledDetectionMinutes);
                if (cur.after(remainingStamp))
                    return true;
            }
        } else {
            remainingStamp = null;
        }
        lastRemaining = remaining;
        return false;
    }

    private class countdownJob {
        public int jobId;
        public String jobName;
        public CountDownLatch countDownLatch;
        /**
         * Set by waitFinished once the latch reaches zero within a timed wait, so later passes
         * skip the await.
         */
        public boolean finished = false;
        /**
         * Kept so that the workers of a stuck job can be cancelled and interrupted.
         */
        public List<executorJob> threads = new ArrayList<>();
    }

    private class executorJob {
        public Future<Runnable> future;
        public SnmpDeviceUpdateWorker worker;

        public executorJob(Future<Runnable> future, SnmpDeviceUpdateWorker worker) {
            this.future = future;
            this.worker = worker;
        }
    }

    private ThreadPoolExecutor executor = null;
    /**
     * TreeMap keyed by job id, so waitFinished visits jobs in id order.
     */
    private Map<Integer, countdownJob> countDownList = null;
    private SnmpCore snmpCore;

    /**
     * CTOR for SnmpDeviceUpdater using the shared SnmpCore instance
     * @throws Exception if the SnmpCore instance cannot be obtained
     */
    public SnmpDeviceUpdater() throws Exception {
        init(SnmpCore.getInstance());
    }

    /**
     * CTOR for SnmpDeviceUpdater
     * @param snmpCore The SnmpCore to use for the updates
     */
    public SnmpDeviceUpdater(SnmpCore snmpCore) {
        init(snmpCore);
    }

    private void init(SnmpCore snmpCore) {
        this.countDownList = new TreeMap<>();
        this.snmpCore = snmpCore;
        staledDetectionMinutes = ConfigManager.getCurrentConfig().getSnmpConfig().getMinutesUntilStaled();
    }

    /**
     * Perform devices update using list of devices
     * @param devices The list of devices to update
     * @param updateOptions Update options
     * @param jobName Name that describes the job
     * @param numberOfThreads Number of threads to run
     * @return An Id for the current update job
     * @throws InterruptedException
     */
    public int updateDevices(List<NetworkDevice> devices, DeviceUpdateOptions updateOptions, String jobName, int numberOfThreads) throws InterruptedException {
        int id;
        jobIdLock.lock();
        id = jobId;
        jobId++;
        jobIdLock.unlock();
        if (StringUtils.isNullOrEmpty(jobName))
            jobName = "Snmp Update Job";
        int snmpThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfSnmpThreads();
        // The thread count ends up as the larger of the argument and the configured count, e.g.
        // configured 8 with 4 or 0 requested gives 8, and 16 requested gives 16.
        if (numberOfThreads <= 0)
            numberOfThreads = snmpThreads;
        if (numberOfThreads < snmpThreads)
            numberOfThreads = snmpThreads;
        // A running pool is reused at its original size; the count only matters when a new pool is
        // created.
        if (executor == null || executor.isShutdown())
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberOfThreads);
        countdownJob cJob = new countdownJob();
        // An empty device list gives a latch of zero, so that job counts as finished at once.
        cJob.countDownLatch = new CountDownLatch(devices.size());
        cJob.jobName = jobName;
        cJob.jobId = id;
        countDownList.put(id, cJob);
        DeviceUpdateOptions logUpdateOptions = null;
        // Logging uses the explicit options or, failing that, the first device's own options.
        if (updateOptions != null)
            logUpdateOptions = updateOptions;
        else {
            if (devices.size() > 0) {
                logUpdateOptions = devices.get(0).updateOptions;
            }
        }
        if (logUpdateOptions != null && devices.size() > 0)
            snmpCore.getSnmpLog().info(String.format("Starting %s with " + numberOfThreads + " Snmp Threads: JobId: %d for " + devices.size() + " devices and %s", jobName, id, logUpdateOptions.toString()));
        if (logUpdateOptions != null && devices.size() > 0)
            LogManager.logger.getLog().info(String.format("Starting %s with " + numberOfThreads + " Snmp Threads: JobId: %d for " + devices.size() + " devices and %s", jobName, id, logUpdateOptions.toString()));
        if (devices.size() > 0) {
            for (NetworkDevice n : devices) {
                // Explicit options overwrite every device's options; null leaves each device's own
                // in place.
                if (updateOptions != null)
                    n.updateOptions = updateOptions;
                SnmpDeviceUpdateWorker w = new SnmpDeviceUpdateWorker(snmpCore, n, cJob.countDownLatch, id, ThreadLocalizer.getLocaleString(), 1);
                cJob.threads.add(new executorJob((Future<Runnable>) executor.submit(w), w));
                // Throttle submission while the executor queue is backed up
                if (executor.getQueue().size() > numberOfThreads * 2)
                    Thread.sleep(5000);
                else
                    Thread.sleep(1);
            }
        }
        return id;
    }

    /**
     * Wait for all jobs to finish or until a staled job is detected
     * @throws InterruptedException
     */
    public void waitFinished() throws InterruptedException {
        boolean finished = false;
        boolean staled = false;
        while (!finished && !staled) {
            finished = true;
            for (countdownJob c : countDownList.values()) {
                if (!c.finished) {
                    // Each unfinished job is awaited up to 10 seconds in turn, so one pass can
                    // take 10 seconds per unfinished job before checkStaled runs.
                    c.finished = c.countDownLatch.await(10, TimeUnit.SECONDS);
                    if (c.finished) {
                        snmpCore.getSnmpLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
                        LogManager.logger.getLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
                    }
                }
                finished &= c.finished;
            }
            if (!finished) {
                // checkStaled compares with the count seen on the previous pass, so detecting a
                // stuck job needs several unchanged passes.
                staled |= checkStaled();
            }
        }
        if (staled) {
            for (countdownJob c : countDownList.values()) {
                if (!c.finished) {
                    snmpCore.getSnmpLog().info(String.format("Staled job detected %s with Snmp JobId: %d", c.jobName, c.jobId));
                    LogManager.logger.getLog().warning(String.format("Staled job detected %s with Snmp JobId: %d", c.jobName, c.jobId));
                    for (executorJob r : c.threads) {
                        // Only unfinished futures are cancelled; cancel(true) interrupts the pool
                        // thread, then the worker's request session is interrupted and
                        // worker.interrupt is called.
                        if (!r.future.isDone()) {
                            LogManager.logger.getLog().info(String.format("Device: %s/%s Snmp JobId: %d has staled working thread.", r.worker.device.name, r.worker.device.ipAddress, c.jobId));
                            r.future.cancel(true);
                            r.worker.request.interruptSession();
                            r.worker.interrupt();
                        }
                    }
                }
            }
        }
        // The pool is shut down and the job map cleared even after a stuck job, so later jobs get
        // a fresh pool.
        if (executor != null) {
            executor.shutdown();
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        }
        countDownList.clear();
    }

    /**
     * Wait for a specific jobId to finish
     * @param jobId `id` of the job to wait on
     * @throws InterruptedException
     */
    public void waitFinished(int jobId) throws InterruptedException {
        // jobId must still be registered; this wait has no timeout and no stuck detection.
        countdownJob c = countDownList.get(jobId);
        c.countDownLatch.await();
        countDownList.remove(jobId);
        // Shutting the pool down here affects other jobs too: their submitted tasks still run, but
        // the next updateDevices builds a new pool.
        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        snmpCore.getSnmpLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
        LogManager.logger.getLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
    }

    /**
     * Shut down the executor and clear all jobs
     * @throws InterruptedException
     */
    public void finish() throws InterruptedException {
        // Requires a pool from an earlier updateDevices; setting it to null makes the next call
        // create one.
        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        executor = null;
        countDownList.clear();
    }

    /**
     * Check if a jobId has finished
     * @param jobId Id of the job to check on
     * @return true if finished
     */
    public boolean isFinished(int jobId) {
        // jobId must still be in the map, which both waitFinished methods remove entries from.
        return countDownList.get(jobId).countDownLatch.getCount() <= 0;
    }

    /**
     * Check if all jobs are done
     * @return true if done
     */
    public boolean isFinished() {
        // With no registered jobs this returns true.
        boolean finished = true;
        for (countdownJob c : countDownList.values())
            finished &= c.countDownLatch.getCount() <= 0;
        return finished;
    }
}
