/*
 * Pings every address in a set of IPv4 ranges and collects responders as NetworkDevice entries.
 * runIPv4Scan totals the addresses, scales thread counts and poll interval to that total, builds a
 * fixed thread pool and a latch sized to the total, then runs the dispatch loop in run, by default
 * on its own thread. run submits one worker per address and counts down skipped addresses itself;
 * each worker pings, adds a device to the shared foundDevices list on success and counts down.
 * isFinished and waitFinished read the latch, so callers can drain foundDevices while the sweep is
 * still going.
 */
package components.core.netscan;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.net.IPRange;
import components.common.net.IPv4Range;
import components.common.net.NetworkTypeEnum;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.RestLocalizer;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IPScanner implements Runnable {

	/**
	 * Pings one address and records it if it answers; the latch is counted down in finally, so
	 * waiters are released even when an exception is thrown.
	 */
	private class worker implements Runnable {
		public CountDownLatch countDown;
		private InetAddress addr;
		public worker(InetAddress addr, CountDownLatch countDown, RestLocalizer localizer, ExecutorService cExecutor) {
			this.addr = addr;
			this.countDown = countDown;
			this.localizer = localizer;
		}
		
		/**
		 * This initializer runs before the constructor body, which then replaces the value with
		 * the localizer passed in.
		 */
		private RestLocalizer localizer = ThreadLocalizer.getRestLocalizer();
		private int pingCount = 0;
		private int sleepTime = 0;
		public void run() {
			boolean noCountdown = false;
			try {
				Thread.currentThread().setName("ICMP: "+addr.getHostAddress());
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				if (sleepTime > 0) Thread.sleep(sleepTime);
				
				LogHandler.getHandler(LogManager.logger).logScan.finest(new String("Sending ping to device: " +  this.addr.getHostAddress())); 
				boolean isReachable = false;
				// With echo skipping configured, every address handed to a worker is treated as
				// reachable and becomes a device.
				if (ConfigManager.getCurrentConfig().getSystemConfig().isSkipEcho()) {
					isReachable = true;                                                    
				} else {

					// At most two pings of icmpTimeout ms each, with a 50 ms pause after each
					// failure; an exception from isReachable counts as no answer.
					while (!isReachable && pingCount < 2) { 
						pingCount++;
						try {
							isReachable = addr.isReachable(icmpTimeout);
						} catch (Exception e) {} // a failed ping counts as unreachable
						if (!isReachable) {
							LogHandler.getHandler(LogManager.logger).logScan.finest(new String("Resending ping to device: " +  this.addr.getHostAddress())); 
							Thread.sleep(50);
						}
					}
				}
				if (isReachable) {
					// network device address found, create new device
					NetworkDevice device = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
					if (addr instanceof Inet4Address) {
						device.ipAddressType = NetworkTypeEnum.IPV4.getValue();
					} else if (addr instanceof Inet6Address) {
						device.ipAddressType = NetworkTypeEnum.IPV6.getValue();
					} else {
						device.ipAddressType = NetworkTypeEnum.Unsupported.getValue();
					}
					// ipAddress takes the textual address; hostName is then replaced by the
					// canonical name, falling back to getHostName when that is empty.
					device.ipAddress = device.hostName = addr.getHostAddress();
					device.hostName = addr.getCanonicalHostName();
					if (StringUtils.isNullOrEmpty(device.hostName)) {
						device.hostName = addr.getHostName();
					}
					device.deviceAdded = new Timestamp(new Date().getTime());                                                
					// When a host name differs from the address, the device name is its first dot
					// label, e.g. printer1.office.local gives printer1; otherwise the address text
					// is the name.
					if (!device.ipAddress.equals(device.hostName)) {
						device.name = device.hostName.split("\\.")[0];
					} else {
						device.name = device.ipAddress;
					}
					// Shared with the polling caller, which drains this list while workers keep
					// adding to it.
					foundDevices.add(device);
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(localizer.deviceFound, device.ipAddress, device.name));   
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (!noCountdown) {
					this.countDown.countDown();
				}
			}
		}
	}
	
	/**
	 * Replaced at the start of each sweep; workers add devices here and DeviceScan removes them as
	 * it forwards them.
	 */
	public DeviceList foundDevices;
	
	private ThreadPoolExecutor executor = null;

	
	/**
	 * Null until the first sweep, which makes isFinished true and waitFinished return at once.
	 */
	private CountDownLatch countDown = null;
	/**
	 * Ping pool size; runIPv4Scan may raise it for large sweeps but never lowers it, so a raised
	 * value carries over to later sweeps on the same instance.
	 */
	public int numberofThreads = 254;  
	public int numberofSNMPThreads = 254;
	/**
	 * Timeout per ping in milliseconds.
	 */
	public int icmpTimeout = 2500;
	/**
	 * Milliseconds callers sleep between checks of foundDevices; raised together with
	 * numberofThreads.
	 */
	public int loopTime = 5000;
	/**
	 * When true the dispatch loop runs on a new thread and startIPScan returns at once; when false
	 * startIPScan returns only after every address has been submitted.
	 */
	private static boolean runthreaded = true;

	private List<IPv4Range> ip4RangeList = new ArrayList<IPv4Range>();
	public int totalAddressCount = 0;

        
	/**
	 * Only IPv4 ranges are swept; scanSettings is not read here.
	 */
	public void startIPScan(ScanSettings scanSettings) throws InterruptedException {
		runIPv4Scan();
	}
	
	public void addIPNet(String ipCIDR) {
		addIPv4Net(ipCIDR);
	}
	public void addIPNet(String address, String mask) {
		addIPv4Net(address,mask);
	} 
	public void addIPRange(String startIP, String endIP) {
		addIPv4Range(startIP,endIP);
	}
	/**
	 * Accepts only IPv4Range instances; any other IPRange type fails the cast with
	 * ClassCastException.
	 */
	public void addIPRange(IPRange range) {
		addIPv4Range((IPv4Range) range);
	}
	
	public void addIPv4Net(String ipv4CIDR) {
		IPv4Range range = new IPv4Range(ipv4CIDR, false);
		ip4RangeList.add(range);
	} 
	public void addIPv4Net(String address, String mask) {
		IPv4Range range = new IPv4Range(address, mask, false);
		ip4RangeList.add(range);
	} 
	public void addIPv4Range(String startIPv4, String endIPv4) {
		IPv4Range range = new IPv4Range(startIPv4, endIPv4);
		ip4RangeList.add(range);
	}
	public void addIPv4Range(IPv4Range range) {
		ip4RangeList.add(range);
	}
	
	public void clearRanges() {
		ip4RangeList.clear();
	}

	private void runIPv4Scan() throws InterruptedException {
		foundDevices = new DeviceList();
		totalAddressCount = 0;
		boolean first = true;
		for (IPv4Range ipRange : ip4RangeList) {
			ipRange.resetCurIp();
			// A negative remaining count is logged as an invalid range and left out of the total;
			// run skips the same ranges.
			if (ipRange.getRemaining() < 0) {
				LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().invalidIpRange, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress()));                                                
				continue;
			}
			totalAddressCount += ipRange.getRemaining();
			if (first) {
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().startIP4Search, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress(), ipRange.getRemaining()));                                                
			} else {
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().andIP4Search, ipRange.getStartIp().getAddress(), ipRange.getEndIp().getAddress(), ipRange.getRemaining()));                                               
			}
			first = false;
		}
		// Adjust thread number if more than scanner-threads are needed
		if (totalAddressCount > 64000 && numberofThreads < 2048) {
			numberofThreads = 2048;
			loopTime = 20000;
		} else if (totalAddressCount > 32000 && numberofThreads < 1024) {
			numberofThreads = 1024;
			loopTime = 15000;
		} else if (totalAddressCount > 16000 && numberofThreads < 512) {
			numberofThreads = 512;
			loopTime = 10000;
		}
		LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().totalIP4Search, totalAddressCount, numberofThreads));
		
		// SNMP threads start from the config value, are raised to at least the ping pool size and
		// capped at 2000; e.g. a config of 100 with 2048 ping threads gives 2000.
		numberofSNMPThreads = ConfigManager.getCurrentConfig().getSnmpConfig().getNumberOfSnmpThreads();
		if (numberofThreads > numberofSNMPThreads) {
			numberofSNMPThreads = numberofThreads; 
		}
		if (numberofSNMPThreads > 2000) {
			numberofSNMPThreads = 2000;
		}

		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numberofThreads);

		// One count per address in the total; run and the workers must together count down once
		// per address, or waitFinished stays blocked.
		countDown = new CountDownLatch(totalAddressCount);
		if (runthreaded) {
			Thread t = new Thread(this);
			t.start();
		} else {
			this.run();
		}
	} 

	/**
	 * Blocks until every address is counted down, then shuts the pool down and gives running tasks
	 * up to 5000 ms to end before logging completion.
	 */
	public void waitFinished() throws InterruptedException {
		if (countDown == null) {
			return;
		}
		countDown.await();
		executor.shutdown();
		executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().endIP4Search);
		LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWaitTask);
		Thread.sleep(1);
	}
	
	/**
	 * Shuts the pool down without waiting on the latch and logs the abort message; tasks already
	 * queued can still run.
	 */
	public void finish() throws InterruptedException {
		executor.shutdown();
		executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
                LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().abortIP4Search);
	}
	
	public boolean isFinished() {
		if (countDown == null) {
			return true;	
		} else {
			return (countDown.getCount() <= 0);
		}
	}

	public void run() {
		for (IPv4Range ipIterator : ip4RangeList) {
			ipIterator.resetCurIp();
			if (ipIterator.getRemaining() < 0) {
				continue;
			}

			InetAddress addr = ipIterator.getNextAddress();
			do {
				// skip Netaddress or broadcastaddress if v4
				String lastSeq = addr.toString();
				// InetAddress.toString gives hostname/address text, so this matches addresses
				// ending in .0 or .255; these and link-local addresses (unless useDevGUI is set)
				// are counted down without a worker. In a do-while, continue jumps to the
				// condition, so the next address is still fetched.
				if (lastSeq.endsWith(".0") || lastSeq.endsWith(".255")) {
					countDown.countDown();
					continue;
				}
				if (addr.isLinkLocalAddress() && !RuntimeUtils.getInstance().useDevGUI) {
					countDown.countDown();
					continue;
				} 
				worker w = new worker(addr, this.countDown, ThreadLocalizer.getRestLocalizer(), executor);
				executor.execute(w);

              
				// Throttles submission: once more than twice numberofThreads tasks are queued
				// (over 508 with 254 threads) the loop pauses 5 s, otherwise 1 ms between
				// submissions.
				if (executor.getQueue().size() > this.numberofThreads * 2) { 
					try {
						Thread.sleep(5000); // Wait 5 sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(1); // just forcing a period of rest of 1 Millisecond
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} while (null != (addr = ipIterator.getNextAddress()));
			LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().endIP4Range, ipIterator.getStartIp().getAddress(), ipIterator.getEndIp().getAddress()));                                                
		}
	}

	}
