/*
 * Runs LocalAgent updates for batches of devices on a fixed thread pool and tracks each batch as a
 * numbered job with a CountDownLatch. updateDevices picks the agent-type devices under the list's
 * read lock, takes a job id from a static counter, and submits one worker per device. waitFinished
 * polls every job, treats the whole set as stalled when the total remaining count stops changing
 * for five minutes, cancels the unfinished futures, and then shuts the pool down. The executor is
 * created lazily and created again after shutdown, so each batch begun after waitFinished or
 * finish gets a fresh pool.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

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

public class LocalAgentDeviceUpdater {
    /**
     * Shared by all instances and guarded by jobIdLock. It starts at 1, so the 0 returned by
     * updateDevices means no job was started.
     */
    private static int jobId = 1;
    private static final Lock jobIdLock;
    private static final int staledDetectionMinutes = 5;
    static
    {
            jobIdLock = new ReentrantLock();
    }

    /**
     * One submitted batch. finished is set only by waitFinished, and threads keeps each future
     * with its worker so that stalled work can be cancelled.
     */
    private class countdownJob{
        public int jobId;
        public String jobName;
        public CountDownLatch countDownLatch;
        public boolean finished = false;
        public List<executorJob> threads = new ArrayList<executorJob>();
    }

    private class executorJob{
        public Future<Runnable> future;
        public LocalAgentDeviceUpdateWorker worker;

        public executorJob(Future<Runnable> future,LocalAgentDeviceUpdateWorker radius ){
            this.future = future;
            worker = radius;
        }
    }

    private ThreadPoolExecutor executor = null;
    /**
     * Jobs keyed by id; as a TreeMap it is iterated in ascending id order.
     */
    private Map<Integer,countdownJob> countDownList = null;
    private LocalAgentCore localAgentCore;

    public LocalAgentDeviceUpdater(String id) throws Exception {
        init(LocalAgentCore.getInstance(id));
    }

    public LocalAgentDeviceUpdater(LocalAgentCore localAgentc) {
        init(localAgentc);
    }

    private void init(LocalAgentCore localAgentc){
        countDownList = new TreeMap<Integer, countdownJob>();
        localAgentCore = localAgentc;
    }

    /**
     * lastRemaining and remainingStamp carry checkStaled's state from one call to the next.
     */
    public long lastRemaining;
    public Calendar remainingStamp;
    /**
     * Example: if the total is 7 on one call and still 7 on the next, the stamp is set; a later
     * call that again sees 7 returns true once the stamp is more than five minutes old. Any change
     * in the total, or a total of 0, clears the stamp.
     */
    public boolean checkStaled(){
        long remaining = 0;

        for(countdownJob c : countDownList.values()){
            remaining +=  c.countDownLatch.getCount();
        }

        if(remaining==lastRemaining && remaining != 0) {
            if(remainingStamp == null) {
                remainingStamp = Calendar.getInstance();
                remainingStamp.setTime(new Date());
            }
            else {
                Calendar cur = Calendar.getInstance();
                cur.add(Calendar.MINUTE,-staledDetectionMinutes);
                if(cur.after(remainingStamp))
                    return true;
            }
        }
        else
            remainingStamp = null;

        lastRemaining = remaining;
        return false;
    }

    /**
     * Returns the new job id, or 0 when no matching device was found.
     */
    public int updateDevices(DeviceList devices, DeviceUpdateOptions updateOptions,String jobName, int numberOfThreads) throws InterruptedException{
        int id = 0;

        DeviceList localDevices = new DeviceList();

        // When a pool already exists, it keeps its original size; the value here then only affects
        // the throttle threshold below.
        if(numberOfThreads <= 0)
            numberOfThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfLocalAgentThreads();

        try {
            devices.getReadLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
            for (NetworkDevice n : devices) {
                if (n.deviceType == DeviceTypes.SCLocalAgent.getValue() || n.deviceType == DeviceTypes.WindowsPC.getValue() || n.deviceType==DeviceTypes.Unknown.getValue()) {
                    localDevices.add(n);
                }
            }
        }finally {
            devices.releaseReadLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
        }

        // With no matching devices, no job is created and the executor is not touched.
        if(localDevices.count()>0){
            //New Job
            jobIdLock.lock();
            id=jobId;
            jobId++;
            jobIdLock.unlock();

            if(StringUtils.isNullOrEmpty( jobName ))
                jobName = "Local Agent Update Job";

            if(executor == null || executor.isShutdown())
                executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(numberOfThreads);

            countdownJob cJob = new countdownJob();
            // Sized to the device count because each worker counts down exactly once in its
            // finally block.
            cJob.countDownLatch = new CountDownLatch(localDevices.size());
            cJob.jobName = jobName;
            cJob.jobId = id;

            countDownList.put(id,cJob);

            if(localDevices.size()>0) {
                LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Starting %s with LocalAgent JobId: %d", jobName, id));
            }

            if(localDevices.size()>0) {
                LogManager.logger.getLog().info(String.format("Starting %s with LocalAgent JobId: %d", jobName, id));
            }

            for(NetworkDevice n : localDevices){
                // A null updateOptions leaves each device's own options in place.
                if(updateOptions != null)
                    n.updateOptions = updateOptions;

                // The full list is passed, not localDevices, so workers can add the printers they
                // discover to the caller's list.
                LocalAgentDeviceUpdateWorker w = new LocalAgentDeviceUpdateWorker(localAgentCore, devices, n, cJob.countDownLatch, id, ThreadLocalizer.getLocaleString(), Thread.MIN_PRIORITY);

                cJob.threads.add(new executorJob((Future<Runnable>) executor.submit(w), w));

                // Example: with 4 threads, once more than 8 tasks are waiting in the queue, the
                // submitting thread sleeps 5 s before it submits the next worker.
                if(executor.getQueue().size()>(numberOfThreads*2)) // Throttle when the queue grows too large
                    Thread.sleep(5*1000);
            }
        }

        return id;
    }

    /**
     * Each pass waits up to 10 s on each unfinished job, so a single pass over 3 slow jobs can
     * take about 30 s. Stall detection only runs after a pass that leaves some job unfinished.
     */
    public void waitFinished() throws InterruptedException {
        boolean finished = false;
        boolean staled = false;

        while(!finished && !staled) {
            finished = true;
            for(countdownJob c : countDownList.values()){
                if(!c.finished) {
                    c.finished = c.countDownLatch.await(10, TimeUnit.SECONDS);
                    if(c.finished){
                        LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Finished %s with LocalAgent JobId: %d", c.jobName, c.jobId));
                        LogManager.logger.getLog().info(String.format("Finished %s with Snmp JobId: %d", c.jobName, c.jobId));
                    }
                }

                finished &= c.finished;
            }

            if(!finished){
                staled |= checkStaled();
            }
        }

        if(staled){
            for(countdownJob c : countDownList.values()){
                if(!c.finished){
                    LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Staled job detected %s with LocalAgent JobId: %d", c.jobName, c.jobId));
                    LogManager.logger.getLog().warning(String.format("Staled job detected %s with LocalAgent JobId: %d", c.jobName, c.jobId));

                    for(executorJob r : c.threads)
                        if(!r.future.isDone()){
                            LogManager.logger.getLog().info(String.format("Device: %s/%s LocalAgent JobId: %d has staled working thread.",r.worker.device.name,r.worker.device.ipAddress,c.jobId));

                            // cancel(true) interrupts the pool thread running the worker, provided
                            // the task has already started.
                            r.future.cancel(true);
                            r.worker.interrupt();
                        }
                }
            }
        }

        if(executor != null){
            executor.shutdown();

            // Waits at most 5 s; the job map is cleared afterwards whether or not the workers have
            // stopped.
            executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        }

        countDownList.clear();
    }

    /**
     * Blocks with no timeout. jobId must still be in the map, because it is read without a null
     * check. Shutting the pool down lets already queued work finish but refuses new submissions
     * until updateDevices creates a new pool.
     */
    public void waitFinished(int jobId) throws InterruptedException{
        countdownJob c = countDownList.get(jobId);

        c.countDownLatch.await();
        countDownList.remove(jobId);

        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);

        LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Finished %s with LocalAgent JobId: %d", c.jobName, c.jobId));
        LogManager.logger.getLog().info(String.format("Finished %s with LocalAgent JobId: %d", c.jobName, c.jobId));
    }

    /**
     * Does not wait on any latch. A pool must exist, since executor is used without a null check.
     */
    public void finish() throws InterruptedException{
        executor.shutdown();
        executor.awaitTermination(5000, TimeUnit.MILLISECONDS);

        executor = null;

        countDownList.clear();
    }

    /**
     * jid must still be in the map; waitFinished and finish clear it.
     */
    public boolean isFinished(int jid){
        return  countDownList.get(jid).countDownLatch.getCount()<=0;
    }

    /**
     * Also returns true when no jobs are registered.
     */
    public boolean isFinished(){
        boolean finished = true;
        for(countdownJob c : countDownList.values()){
            finished &= c.countDownLatch.getCount()<=0;
        }

        return finished;
    }
}
