package components.agent.amq;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqConnection;
import components.common.rabbitmq.AmqMultiXmlDispatcher;
import components.core.handler.LogHandler;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentSyncQueue;

/**AMQ Manager<br>
* Class that manages aMQ connections, including setup for exchanges and queues
*/
public class AmqManager {
	/**
	 * Appended to "<dealerNo>_<agentId>" to form queue names. For example, dealer "D1" and agent
	 * "A7" give "D1_A7_widget".
	 */
	private final static String widgetSuffix = "_widget";
	private final static String rpcSuffix = "_rpc";
	private final static String ticketSuffix = "_ticket";
	
	private ThinAgentSyncQueue outQueue = null;
	
	/**
	 * Assigned only in initInstance and cleared in reinitInstance. getInstance returns null until
	 * initInstance has run.
	 */
	private static AmqManager instance = null;
	private AmqConnection thinConnection = null;
	private AmqConnection widgetConnection = null;
	private AmqConnection rpcConnection = null;
	private AmqConfig config = null;
	private String agentId = null;
	private String dealerNo = null;
	/**Returns the dealer number
	 * @return the dealerNo
	 */
	public synchronized String getDealerNo() {
		return dealerNo;
	}
	/**Sets the dealer number
	 * @param dealerNo the dealerNo to set
	 */
	public synchronized void setDealerNo(String dealerNo) {
		this.dealerNo = dealerNo;
	}

	private String widgetQueueName = "";
	private String rpcQueueName = "";
	private String ticketQueueName = "";
	private String thinAgentDataQueueName = "";
	
	/**
	 * initInstance starts the RPC and ticket consumers only when these flags are true.
	 */
	private static boolean initRpc = false;
	private static boolean initTicket = false;
	private static boolean thinAgentInitialized = false;
	
	/**get instance
	 * @return the instance
	 */
	public static AmqManager getInstance() {
		return instance;
	}
	
	/**Finalizer
	 * @throws an {@link Throwable} if an error occurs
	 */
	protected void finalize() throws Throwable {
		// Closes every broker connection when the manager is collected.
		closeConnection();
		
		super.finalize();
	}
	
	/**
	 * Returns the existing manager unchanged if one exists, ignoring the arguments. The fields are
	 * set before the skipAMQ check, so a skipped manager still has its ids and config but no
	 * connections.
	 */
	public static AmqManager initInstance(String dealerNo, String agentId, AmqConfig config) throws Exception {
		if (instance == null) {
			instance = new AmqManager();
			instance.agentId = agentId;
			instance.dealerNo = dealerNo;
			instance.config = config;
			// <--- init connection to broker...
			if (RuntimeUtils.getInstance().skipAMQ)return instance;
			
			if (AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed()) {
				instance.initWidgetConsumers();
			}
			
			if (initRpc) {
				instance.initRPCConsumer();
			}

			if (initTicket) {
				instance.initTicketConsumer();
			}	
			
			// thin agent inqueue processing is set up only if the thin agent service is booked
			if (AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked()) {
				// the log handler depend's on having a log sync
				if (LogManager.logger.getLogSync() == null) {
					LogManager.logger.initLogSync();
				}
				if (LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
					LogHandler.getHandler(LogManager.logger).initLogThinAgent();
				}
				// the queue
				instance.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);	
				// now we initialize everything 
				if (instance.initThinAgentMasterQueue()) {
					// if it works we enable the connection
					// ---> init the data consumer 
					instance.initThinAgentDataConsumer();
				}
			}
				
			
		}
		
		return instance;
	}
	
	/**Reinitialize an existing manager with a new config
	 * @param config the new communication config
	 * @return the reinitialized manager
	 * @throws Exception if an error occurs
	 */
	public static AmqManager reinitInstance(AmqConfig config) throws Exception {
		AmqConfig configUsed = config;
		// Requires a prior initInstance. The ids are read before instance is cleared, because they
		// are needed to rebuild it.
		String agentId = instance.agentId;
		String dealerNo = instance.dealerNo;
		
		// A null config keeps the previous one.
		if (config == null) {
			configUsed = instance.config;
		}
		
		instance.closeConnection();
		
		// Must be cleared first, because initInstance only builds a new manager while instance is
		// null.
		instance = null;

		return AmqManager.initInstance(dealerNo, agentId, configUsed);
	}
	
	/**Enables or disables the thin agent handling according to the agent config
	 * @throws Exception if an error occurs
	 */
	public void initThinAgent() throws Exception {
		// <--- init connection to broker...
		if (RuntimeUtils.getInstance().skipAMQ)return;
		// When booked, any existing out queue and thin connection are torn down before new ones
		// are built. When not booked, both are closed and the thin agent log is closed last, since
		// closeThinConnections still writes to it.
		if (AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked()) {
			if (LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
				LogHandler.getHandler(LogManager.logger).initLogThinAgent();
			}
			// in case reference exists and now switched to false or still true
			if (instance.outQueue != null) {
				// disconnect
				closeThinConnections();
			}
			
			// the queue
			instance.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);	
			// now we initialize everything 
			if (instance.initThinAgentMasterQueue()) {
				// if it works we enable the connection
				// ---> init the data consumer 
				instance.initThinAgentDataConsumer();
			}
		} else {
			// disable connection
			closeThinConnections();
			
			LogHandler.getHandler(LogManager.logger).closeLogThinAgent();
		}
	}
	
	public ThinAgentSyncQueue getQueue() {
		return outQueue;
	}
	
	private void closeThinConnections() throws Exception {
		// in case it was never initialized
		if (LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
			LogHandler.getHandler(LogManager.logger).initLogThinAgent();
		}
		
		// The data consumer is registered under the tag agentId (see initThinAgentDataConsumer),
		// so it is cancelled by that tag.
		if (!StringUtils.isNullOrEmpty(thinAgentDataQueueName) && thinConnection != null) {
			// if it was registered with agent id we cancel the consumer like that
			thinConnection.channelCancel(agentId);
		}
		
		// Cleared so a later close does not cancel the consumer again.
		thinAgentDataQueueName = "";
		
		// outQueue is stopped and disconnected but kept. initThinAgent replaces it with a new
		// queue.
		if (outQueue != null) {
			outQueue.stopMessageQueue();
			// disconnect from corresponding broker
			outQueue.closeChannel();
			outQueue.disconnect();
		}
		
		if (thinConnection != null) {
			thinConnection.closeChannel();
			thinConnection.disconnect();
			thinConnection = null;
			
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling stopped");
		}
	}
	
	/**Initialize Rabbit MQ widget consumers
	 * @throws an {@link Exception} if an error occurs
	 */
	private void initWidgetConsumers() throws Exception {
		// check for serivce widget
		if (AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed()) {
			// The dealer number is part of every queue name, so nothing can be set up without it.
			if (StringUtils.isNullOrEmpty(dealerNo)) {
				throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Widget Consumers");
			} else {
				widgetQueueName = dealerNo + "_" + agentId + widgetSuffix;
				
				// Failures are reported and swallowed, so initInstance goes on with the RPC,
				// ticket and thin agent setup.
				try {
					// create if it is not there or otherwise if something went wrong
					if(widgetConnection == null) { 
						// new connection
						widgetConnection = new AmqConnection();
						// connect
						if (!widgetConnection.isConnected()) {
							widgetConnection.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion+" Build: "+RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
						}
					}
		
					// create if it is not there
					if (!widgetConnection.isChannelOpen()) {
						widgetConnection.openChannel();
					}
					
					AmqMultiXmlDispatcher dispatcher;
					
					dispatcher = new AmqMultiXmlDispatcher(widgetConnection.getChannel(), agentId, dealerNo);
					
					// add our consumers (supply and service widgets)
					dispatcher.addConsumer(new AmqSupplyWidgetConsumer(agentId, dealerNo));
					dispatcher.addConsumer(new AmqServiceWidgetConsumer(agentId, dealerNo));
					// consume
					widgetConnection.getChannel().basicConsume(widgetQueueName, false, widgetQueueName+"_supply", dispatcher);
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
					
					// undo stuff in an error case
					if (widgetConnection != null) {
						widgetConnection.closeChannel();
						widgetConnection.disconnect();
					}
				}
			}
		}
	}
	
	/**Init for consumers for thinagent data sync
	 * @throws Exception
	 */
	private void initThinAgentDataConsumer() throws Exception {
		// sanity check
		if (StringUtils.isNullOrEmpty(dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialize ThinAgent sync data consumers");
		}else {
			// Takes the queue name from outQueue, so initThinAgentMasterQueue must have succeeded
			// before this runs.
			thinAgentDataQueueName = outQueue.getMasterQueueName();
			
			// create if it is not there or otherwise if something went wrong
			if(thinConnection == null) { 
				// new connection
				thinConnection = new AmqConnection();
				// connect
				if (!thinConnection.isConnected()) {
					thinConnection.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion+" Build: "+RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
				}
			}

			// create if it is not there
			if (!thinConnection.isChannelOpen()) {
				thinConnection.openChannel();
			}
			
			// Registered under the tag agentId, which closeThinConnections uses to cancel it.
			thinConnection.getChannel().basicConsume(thinAgentDataQueueName, false, agentId, new AmqDeviceDataConsumer(thinConnection.getChannel(), agentId, dealerNo, "Number1"));
			LogManager.logger.getLog().info("Rabbit MQ ThinAgent sync data consumer initialized");
			
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling started");
		}
	}
	
	/**(Re)Init for ThinAgent OutQueue
	 * @return true if init was successful, false otherwise
	 * @throws Exception
	 */
	private boolean initThinAgentMasterQueue() throws Exception {
		// manage lifetime at exit
		boolean rollback = false;
		// rollback is true only if this call opened the connection. An existing connection is
		// never closed here.
		boolean result = false;
		
		// sanity check
		if (StringUtils.isNullOrEmpty(dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialize ThinAgent Master Exchange and Data Queue");
		} else {
			// A connect failure is only logged, not rethrown. The method then returns false.
			try {
				if (!outQueue.isConnected()) {
					outQueue.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion+" Build: "+RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
					rollback = true;
				}
				
				if(!outQueue.isChannelOpen())
					outQueue.openChannel();
			}catch(Exception ex) {
				LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Unable to Connect to RabbitMQ Server: "+outQueue.getConfig().getHostName());
				LogManager.logger.getLog().warning("Unable to Connect to RabbitMQ Server: "+outQueue.getConfig().getHostName());
				LogManager.logger.getLog().warning("Failed to initialize ThinAgent Master Exchange and Data Queue");
			}
			
			// Exchange and queue setup run only when both the connection and the channel are up.
			if (outQueue.isConnected() && outQueue.isChannelOpen()) {
				outQueue.setupMasterExchange();
				LogManager.logger.getLog().info("ThinAgent Master Exchange: "+outQueue.getExchangeName()+" successfully initialized");
				
				outQueue.setupMasterThinAgentAmq();
				LogManager.logger.getLog().info("ThinAgent Master Queue: "+outQueue.getMasterQueueName()+" successfully initialized");
				
				// start message processing
				outQueue.startMessageQueue();
				result = true;
				
				// in case we should initalize but not rollback
				rollback = false;
			}
			
			// Close errors are ignored, so the false result still reaches the caller.
			try {
				if (rollback) {
					outQueue.closeChannel();
					outQueue.disconnect();
				}
			} catch(Exception doesNotMatter) {}
		}
		
		return result;
	}
	
	/**Init for RPC consumers
	 * @throws Exception if an error occurs
	 */
	private void initRPCConsumer() throws Exception {
		if (StringUtils.isNullOrEmpty(dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ RPC Consumers");
		} else {
			// For example, dealer "D1" and agent "A7" give "D1_A7_rpc". The queue name also serves
			// as the consumer tag.
			rpcQueueName = dealerNo + "_" + agentId + rpcSuffix;
			
			// create if it is not there or otherwise if something went wrong
			if(rpcConnection == null) { 
				// new connection
				rpcConnection = new AmqConnection();
				// connect
				if (!rpcConnection.isConnected()) {
					rpcConnection.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion+" Build: "+RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
				}
			}

			// create if it is not there
			if (!rpcConnection.isChannelOpen()) {
				rpcConnection.openChannel();
			}
			
			// The contact number comes from the agent's contact handler at the time the consumer
			// is created.
			rpcConnection.getChannel().basicConsume(rpcQueueName, false, rpcQueueName, new AmqRPCConsumer(rpcConnection.getChannel(), agentId, AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo)); 
		}	
	}
	
	/**Init for ticket consumers
	 * @throws Exception if an error occurs
	 */
	private void initTicketConsumer() throws Exception {
		if (StringUtils.isNullOrEmpty(dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Ticket Consumer");
		} else {
			ticketQueueName = dealerNo + "_" + agentId + ticketSuffix;
			
			// create if it is not there or otherwise if something went wrong
			if(widgetConnection == null) { 
				// new connection
				widgetConnection = new AmqConnection();
				// connect
				if (!widgetConnection.isConnected()) {
					widgetConnection.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion+" Build: "+RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
				}
			}

			// create if it is not there
			if (!widgetConnection.isChannelOpen()) {
				widgetConnection.openChannel();
			}
			
			widgetConnection.getChannel().basicConsume(ticketQueueName, false, ticketQueueName, new AmqTicketConsumer(widgetConnection.getChannel(), agentId, dealerNo));
		}
	}
	
	/**Close the Rabbit MQ connection, channel and consumers
	 * @throws an {@link Exception} if an error occurs
	 */
	public void closeConnection() throws Exception {
		// The out queue's processing is stopped first, so it no longer uses the channel closed
		// next.
		if (outQueue != null) {
			outQueue.stopMessageQueue();
			outQueue.closeChannel();
			// disconnect from corresponding broker
			outQueue.disconnect();
		}
		
		// widget handling
		if (widgetConnection != null) {
			// A tag is cancelled only if its queue name was set. Names stay empty until the
			// matching init has run.
			if (!StringUtils.isNullOrEmpty(widgetQueueName)) {
				widgetConnection.channelCancel(widgetQueueName+"_supply");
			}
			if (!StringUtils.isNullOrEmpty(ticketQueueName)) {
				widgetConnection.channelCancel(ticketQueueName);
			}
			widgetConnection.closeChannel();
			widgetConnection.disconnect();
			widgetConnection = null;
		}
		
		// rpc handling
		if (rpcConnection != null) {
			if (!StringUtils.isNullOrEmpty(rpcQueueName)) {
				rpcConnection.channelCancel(rpcQueueName);
			}
			rpcConnection.closeChannel();
			rpcConnection.disconnect();
			rpcConnection = null;
		}
		
		// thin agent handling
		if (thinConnection != null) {
			if (!StringUtils.isNullOrEmpty(thinAgentDataQueueName)) {
				thinConnection.channelCancel(thinAgentDataQueueName);
			}

			thinConnection.closeChannel();
			thinConnection.disconnect();
			thinConnection = null;
			
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling stopped");
		}
	}
	
	/**Returns true if any of the used connections for rabbit mq are connected
	 * @return true if any of the used connections for rabbit mq are connected
	 */
	public boolean isConnected() {
		// True if any one of the three connections is up. The out queue's own connection is not
		// counted.
		boolean result = false;
		
		if (widgetConnection != null) {
			result |= widgetConnection.isConnected(); 
		}
		
		if (rpcConnection != null) {
			result |= rpcConnection.isConnected(); 
		}
		
		if (thinConnection != null) {
			result |= thinConnection.isConnected(); 
		}
		
		return result;
	}
	
	public void sendSyncData(ThinAgentSyncData syncData, String targetAgentId) throws Exception {
		// just to be sure we set these values here again
		syncData.masterAgentId = agentId;
		syncData.targetAgentId = targetAgentId;
		syncData.agentId = agentId;
		syncData.dealerNo = dealerNo;
		
		outQueue.sendMessage(syncData);
	}
	
	public synchronized static boolean isThinAgentInitialized() {
		return thinAgentInitialized;
	}
}
