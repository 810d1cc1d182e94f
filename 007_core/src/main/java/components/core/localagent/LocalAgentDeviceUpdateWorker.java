/*
 * Runs the LocalAgent update for one device on a pool thread and reports completion through a
 * latch shared by every worker of the same job. The run takes the caller's locale, skips
 * unlicensed printers, opens a request session through LocalAgentCore, optionally pulls the
 * agent's own local devices into the shared device list, and then updates the agent device itself
 * when it is a printer. A TimeoutException from any step ends the run and marks the device
 * unreachable, while other failures inside a step go to AgentErrorHandler and let the later steps
 * still run. The finally block counts the latch down and closes the session.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.LoggedUnknownHostException;
import components.core.snmp.MacValidateException;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

public class LocalAgentDeviceUpdateWorker extends Thread {
    /**
     * Leaves the thread priority at Thread.NORM_PRIORITY.
     */
    LocalAgentDeviceUpdateWorker(LocalAgentCore localagentCore,DeviceList deviceList, NetworkDevice networkDevice, CountDownLatch countD, int jId, String localeString ){
        device = networkDevice;
        countDown = countD;
        jobId = jId;
        locale = localeString;
        devices = deviceList;
        device = networkDevice;
        localAgentCore = localagentCore;
    }

    /**
     * thrPrio is only applied when run starts; LocalAgentDeviceUpdater passes Thread.MIN_PRIORITY.
     */
    LocalAgentDeviceUpdateWorker(LocalAgentCore localagentCore,DeviceList deviceList, NetworkDevice networkDevice, CountDownLatch countD, int jId, String localeString, int thrPrio ){
        device = networkDevice;
        countDown = countD;
        jobId = jId;
        locale = localeString;
        devices = deviceList;
        device = networkDevice;
        localAgentCore = localagentCore;
        threadPrio =  thrPrio;
    }


    private LocalAgentCore localAgentCore;
    private int threadPrio = Thread.NORM_PRIORITY;
    /**LocalAgent to update.
     */
    public NetworkDevice device;

    /**Count down to await finish.
     */
    public CountDownLatch countDown;

    /**Identifier to await finish.
     */
    public int jobId;

    /**
     * Caller's locale string, applied to the executing thread at the start of run.
     */
    private String locale;

    /**
     * Shared device list of the job; printers discovered through this agent are appended to it.
     */
    private DeviceList devices;
    /**
     * Created fresh on each run, and only when discovery is enabled by updateOptions.type.
     */
    private DeviceList devicesAdded;

    @Override
    public void run(){
        LocalAgentRequest request = null;
        ThreadLocalizer.setLocaleString(locale);
        // When an executor runs this object, the current thread is the pool thread, so it is the
        // pool thread that gets renamed and reprioritised, not this Thread instance.
        Thread.currentThread().setName("LocalAgent: "+device.ipAddress);
        Thread.currentThread().setPriority(threadPrio);

        try {
            // The return is inside the try, so the finally block still counts the latch down;
            // request is still null, so no session is closed.
            if(device.useLicense && !device.hasLicense && device.isPrinter()){
                //Unlicensed printers are skipped
                LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("Skipped LocalAgent Update Device: %s. No License!!!",device.getDeviceLogEntry()));
                return;
            }

            LogHandler.getHandler(LogManager.logger).logLocalAgent.info(String.format("LocalAgent Update Device: %s",device.getDeviceLogEntry()));

            // Obtained before connecting so that the finally block can close the session whatever
            // happens afterwards.
            request = localAgentCore.getNewRequest(device);

            //Connect to the LocalAgent
            try {
                if(!localAgentCore.connectAgent(device, request,true))
                    return;
            } catch (Exception e){
                // Timeouts are rethrown to the outer handler, which marks the device unreachable
                // and offline; any other connect error is handled here and ends the run.
                if(e instanceof TimeoutException)
                    throw e;
                AgentErrorHandler.handleException(e, device);
                return;
            }

            try {
                if(device.updateOptions.type) {
                    devicesAdded = new DeviceList();
                    // Fills devicesAdded with the agent's devices. Each printer among them is
                    // updated over the same session and then added to the shared list;
                    // non-printers are dropped. A failure on one device is filed against the agent
                    // device and the loop continues, but a timeout aborts the whole run.
                    localAgentCore.getLocalAgentDevices(device,devices,devicesAdded,request);
                    for(NetworkDevice n : devicesAdded) {
                        try {
                            if (n.isPrinter()) {
                                localAgentCore.updateLocalDevice(n,request,false,null);

                                devices.add(n);
                            }
                        } catch (TimeoutException e){
                            throw e;
                        } catch (Exception e) {
                            AgentErrorHandler.handleException(e, device);
                        }
                    }
                }

            }catch (TimeoutException e){
                throw e;
            } catch (Exception e) {
                AgentErrorHandler.handleException(e, device);
            }

            try {
                // Runs even when discovery failed with a non-timeout error, because that error was
                // handled above.
                if (device.isPrinter()) {
                    localAgentCore.updateLocalDevice(device, request,false,null);
                }
            }catch (TimeoutException e){
                throw e;
            } catch (Exception e) {
                AgentErrorHandler.handleException(e, device);
            }

        }catch (LoggedUnknownHostException e){
            device.isReachable = false;
        }catch (UnknownHostException e){
            LogHandler.getHandler(LogManager.logger).logLocalAgent.severe(String.format("Hostname %s of device: %s is unknown",device.hostName,device.getDeviceLogEntry()));
            device.isReachable = false;
        }catch (TimeoutException e){
            // A device that timed out is marked unreachable; if it is a printer, both its device
            // status and its printer status are set to offline.
            LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(String.format("Device: %s does not respond to LocalAgent Requests.",device.getDeviceLogEntry()));
            device.isReachable = false;
            if(device.isPrinter()){
                device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
                device.printDevice.printerStatus = PrinterStatus.offline.getValue();
            }
        }catch (Exception e){
            //MacValidateError shall not throw exception. Even not on failure
            if(e.getCause() instanceof MacValidateException){
                device.isReachable = false;
                MacValidateException me = (MacValidateException) e.getCause();
                if(me.isValidationFailed())
                    LogHandler.getHandler(LogManager.logger).logLocalAgent.severe(e.getMessage());
                else
                    LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(e.getMessage());
            }else {
                // Any other error is logged on the LocalAgent log and then also filed against the
                // device.
                AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logLocalAgent,e,true);
                AgentErrorHandler.handleException(e, device);
            }
        }finally{
            // Counted down before anything else in the finally block, so the job's count drops
            // even if the session close below fails.
            countDown.countDown();

            LogHandler.getHandler(LogManager.logger).logLocalAgent.fine(String.format("End LocalAgent Update Device: %s",device.getDeviceLogEntry()));

            if( countDown.getCount() == 0 )
                LogHandler.getHandler(LogManager.logger).logLocalAgent.fine(String.format("LocalAgent Update Job with JobId: %d finished",jobId));

            // request is null when the printer was skipped for licensing or getNewRequest failed;
            // errors while closing the session are swallowed.
            if(request != null) {
                try {
                    request.closeSession();
                } catch (Exception e) {
                    // failures on closing the session are ignored
                }
            }
        }
    }

}
