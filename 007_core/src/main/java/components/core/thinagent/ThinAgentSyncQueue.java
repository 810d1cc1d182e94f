/*
 * Buffers outgoing ThinAgent sync messages in an in-memory queue that is saved to a file with Java
 * serialization, and publishes them over AMQP to a per-dealer master exchange, using the target
 * agent id as routing key. startMessageQueue starts a timer thread. Every 60 seconds it starts a
 * handler thread if none is running and wakes any thread waiting on queueNotify. The handler
 * drains the queue while the connection and channel are up and no acknowledgement is pending; a
 * message marked waitForAck blocks further sending until ackMessage receives its packageId. Failed
 * publishes go back to the tail for a later retry. A shutdown signal stops the handling, and a
 * recovered connection starts it again.
 */
package components.core.thinagent;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConnection;
import components.core.handler.LogHandler;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * A Queue to send ThinAgent messages over AMQP to a MasterAgent
 * 
 *
 */

public class ThinAgentSyncQueue extends AmqConnection {

  /**
   * Relative path of the store. It holds the queued objects written one after another by an
   * ObjectOutputStream, and the constructor reads it back.
   */
  private String messageQueueStore = "config/thinAgentQueue.obj";
  /**
   * Concurrent queue because sendMessage adds from caller threads while the handler thread polls
   * and re-appends.
   */
  protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<Object>();
  /**
   * Last published message whose acknowledgement is still open. While it is non-null the handler
   * sends nothing else; ackMessage or a failed publish clears it.
   */
  protected ThinAgentSyncData waitingForAck;

  /**
   * Pre-incremented for each publish, so message ids start at 1 for every instance; the counter is
   * not saved.
   */
  private int messageNo = 0;
  protected boolean exchangeInitialized = false;
  private String masterSuffix = "_thinmaster";
  private String slaveSuffix = "_thinslave";

  private String masterAgentId = null;
  private String agentId = null;
  private Logger logger = null;
  /**
   * Passed as the expiry to createExchange and createQueue; when the broker rejects an 'x-expires'
   * mismatch, the object is re-created with this value.
   */
  private int expire = 90;
  /**
   * Loop condition for both the timer and the handler threads; clearing it lets both loops end.
   */
  private boolean queueStartet = false;
  /**
   * Monitor the handler waits on; ackMessage, sendMessage and the timer notify it.
   */
  private Object queueNotify = new Object();

  private Thread queueThread = null;
  private Thread messageHandlerThread = null;
  /**
   * True while handleMessageQueue runs, so the timer does not start a second handler.
   */
  private boolean inHandler = false;

  /**
   * Registers one listener for both shutdown and recovery, then replaces the queue contents with
   * the stored messages; sending starts only with startMessageQueue.
   */
  public ThinAgentSyncQueue(String dealerNo, String masterAgentId, String agentId, Logger logger) {
    super();
    this.dealerNo = dealerNo;
    this.masterAgentId = masterAgentId;
    this.agentId = agentId;
    this.logger = logger;

    amqRecoveryListener listener = new amqRecoveryListener();
    setRecoveryListener(listener);
    setShutdownListener(listener);

    loadMessageQueue();
  }

  /**
   * On a 406 PRECONDITION_FAILED about 'x-expires', the exchange exists with another expiry. AMQP
   * closes a channel on such an error, so a new channel is opened before the exchange is deleted
   * and re-created. Any other error is re-thrown.
   */
  public void setupMasterExchange() throws Exception {
    boolean ignoreEx = false;
    try {
      createExchange(getExchangeName(), expire);
    } catch (Exception ex) {
      if ((ex.getCause() != null) && (ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass()))) {
        ShutdownSignalException cause = (ShutdownSignalException)ex.getCause();
        if ((cause.getReason()!=null) && (((AMQP.Channel.Close)cause.getReason()).getReplyCode() == 406) &&
            cause.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
          // If the expire argument is wrong, re-create the exchange
          openChannel();
          deleteExchange(getExchangeName());
          createExchange(getExchangeName(), expire);
          ignoreEx=true;
        }
      }
      if (!ignoreEx) throw ex;
    }
  }

  /**
   * A null or non-matching packageId leaves the pending message in place; a match releases the
   * handler to send the next message.
   */
  public void ackMessage(String packageId) {
    if (waitingForAck != null) {
      if ((packageId != null) && (waitingForAck.packageId.equals(packageId))) {
        waitingForAck = null;
        synchronized (queueNotify) {
          queueNotify.notifyAll();
        }
      }
    }
  }

  public void removeMasterExchange() throws Exception {
    deleteExchange(getExchangeName());
  }

  /**
   * Example: dealerNo " 12 " and masterAgentId "M1" give "12_M1_thinmaster", the same name
   * getMasterQueueName builds.
   */
  public String getExchangeName() {
    return dealerNo.trim() + "_" + masterAgentId.trim() + masterSuffix.trim();
  }

  public String getRoutingKey(String targetAgentId) {
    return targetAgentId.trim();
  }

  public String getMasterQueueName() {
    return dealerNo.trim() + "_" + masterAgentId.trim() + masterSuffix.trim();
  }

  /**
   * Example: dealerNo "12" and slave "S7" give "12_S7_thinslave"; each slave gets its own queue on
   * the master's exchange.
   */
  public String getSlaveQueueName(String slaveAgentId) {
    return dealerNo.trim() + "_" + slaveAgentId.trim() + slaveSuffix.trim();
  }

  public void setupMasterThinAgentAmq() throws Exception {
    createThinAgentQueue(getExchangeName(), getRoutingKey(masterAgentId), getMasterQueueName());
  }

  public void removeMasterThinAgentAmq() throws Exception {
    removeThinAgentQueue(getExchangeName(), getRoutingKey(masterAgentId), getMasterQueueName());
  }

  public void setupSlaveThinAgentAmq(String slaveAgentId) throws Exception {
    createThinAgentQueue(getExchangeName(), getRoutingKey(slaveAgentId), getSlaveQueueName(slaveAgentId));
  }

  public void removeSlaveThinAgentAmq(String slaveAgentId) throws Exception {
    removeThinAgentQueue(getExchangeName(), getRoutingKey(slaveAgentId), getSlaveQueueName(slaveAgentId));
  }

  /**
   * Same expiry recovery as setupMasterExchange, except that the binding and queue are removed
   * before the queue is re-created. The binding is created on both paths.
   */
  private void createThinAgentQueue(String exchange, String routingKey, String queue) throws Exception {
    boolean ignoreEx = false;
    try {
      createQueue(queue, expire);
    } catch (Exception ex) {
      if ((ex.getCause() != null) && (ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass()))) {
        ShutdownSignalException cause = (ShutdownSignalException)ex.getCause();
        if ((cause.getReason()!=null) && (((AMQP.Channel.Close)cause.getReason()).getReplyCode() == 406) &&
            cause.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {

          openChannel();
          removeThinAgentQueue(exchange, routingKey, queue);
          createQueue(queue, expire);
          ignoreEx=true;
        }
      }
      if (!ignoreEx) throw ex;
    }

    createBinding(exchange, routingKey, queue);
  }

  /**
   * The binding is removed before the queue is deleted.
   */
  private void removeThinAgentQueue(String exchange, String routingKey, String queue) throws Exception {
    removeBinding(exchange, routingKey, queue);
    deleteQueue(queue);
  }

  /**
   * False until a channel exists.
   */
  public boolean isChannelOpen() {
    if (channel != null) {
      return channel.isOpen();
    } else {
      return false;
    }
  }

  /**
   * Timer loop: it only starts handlers and wakes them. Interrupting it cuts the sleep short, and
   * the loop ends once queueStartet is false.
   */
  private class messageHandler extends Thread {
    @Override
    public void run() {
      Thread.currentThread().setName("AMQ Message Queue Timer");
      while (queueStartet) {
        if (!inHandler) {
          messageHandlerThread = new Thread(new Runnable() {

            @Override
            public void run() {
              try {
                Thread.currentThread().setName("AMQ MessageHandler");
                handleMessageQueue();
              } catch (InterruptedException e) {
              }
            }
          });
          messageHandlerThread.setDaemon(false);
          messageHandlerThread.start();
        }
        // This wake-up makes a waiting handler retry messages it skipped after failures or while
        // the connection was down, at most one minute later.
        synchronized (queueNotify) {
          queueNotify.notifyAll();
        }
        try {
          Thread.sleep(60000);
        } catch (InterruptedException e) {
          logger.info("AMQ Message Queue Timer interrupted");
        }
      }
    }
  }

  /**
   * No-op when already started. The flag is set before the thread starts, so the timer loop does
   * not exit at once.
   */
  public void startMessageQueue() {
    if (!isQueueStartet()) {
      queueThread = new messageHandler();
      queueThread.setDaemon(false);
      setQueueStartet(true);
      queueThread.start();
      logger.info("ThinAgent OutQueue handling started");
    }
  }

  /**
   * The flag is cleared first so both loops end. The interrupts then break the timer's sleep and
   * the handler's wait.
   */
  public void stopMessageQueue() {
    if (isQueueStartet()) {
      setQueueStartet(false);
      if (queueThread!=null) queueThread.interrupt();
      queueThread = null;
      if (messageHandlerThread!=null) messageHandlerThread.interrupt();
      messageHandlerThread = null;
      logger.info("ThinAgent OutQueue handling stopped");
    }
  }

  /**
   * allreadyTried counts messages that failed in this pass, so the handler waits instead of
   * spinning on them. Example: the queue holds A, B and C, and B fails. A is sent (size 2), B is
   * re-appended (size 2, tried 1), C is sent (size 1, tried 1). 1-1=0 ends the pass, so the
   * handler waits, and after the next notify it resets tried and retries B.
   */
  public void handleMessageQueue() throws InterruptedException {
    try {
      inHandler = true;
      Object message;
      int allreadyTried = 0;
      while (queueStartet) {
        // Wait when nothing untried remains or an acknowledgement is outstanding.
        if (((messageQueue.size()-allreadyTried) <= 0) || (waitingForAck != null)) {
          synchronized (queueNotify) {
            queueNotify.wait();
          }
        }
        // A wake-up means every queued message may be tried again.
        if (messageQueue.size() > 0) {
          allreadyTried=0;
          // Try to send message
          while (((messageQueue.size()-allreadyTried) > 0) && (waitingForAck == null)) {
            // Marking the whole queue as tried makes the handler wait for the next notify instead
            // of polling a dead connection.
            if (!isConnected() || !isChannelOpen()) {
              logger.warning("Connection down. Cannot deliver any messages");
              allreadyTried = messageQueue.size();
              break;
            }
            // Objects that are not ThinAgentSyncData are taken off the queue and not sent.
            message = messageQueue.poll();
            if (ThinAgentSyncData.class.isAssignableFrom(message.getClass())) {
              ThinAgentSyncData messageData = (ThinAgentSyncData)message;

              Map<String, Object> headers = new HashMap<String, Object>();
              headers.put("sourceAgentId", agentId);
              headers.put("targetAgentId", messageData.targetAgentId);
              headers.put("deviceId", messageData.deviceId);
              headers.put("deviceSerial", messageData.deviceSerial);
              try {
                // If marshalling the time fails, it is logged and the message goes out without
                // serverTime.
                headers.put("serverTime", new DateTimeAdapter().marshal(new Date()));
              } catch (Exception e) {
                ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
              }

              try {
                messageData.updateSendTimestamp();
                // Set before publishing; the catch below undoes it if the publish throws.
                if (messageData.waitForAck) {
                  waitingForAck = messageData;
                }
                // Persistent delivery (mode 2), type set to the simple class name, messageId from
                // the counter, and an XML body encoded as UTF-8.
                channel.basicPublish(getExchangeName(),
                                     messageData.targetAgentId,
                                     new AMQP.BasicProperties.Builder().contentType("text/xml")
                                                                  .deliveryMode(2)
                                                                  .priority(1)
                                                                  .headers(headers)
                                                                  .type(messageData.getClass().getSimpleName())
                                                                  .appId(Branding.agentName)
                                                                  .messageId(String.valueOf(++messageNo))
                                                                  .build(),
                                     XMLMapper.toXML(messageData).getBytes("UTF-8"));
                if (StringUtils.isNullOrEmpty(messageData.deviceId)) {
                  logger.info("Sending ThinAgent basic data package to agent: " + messageData.targetAgentId);
                } else {
                  if (messageData.fullSync) {
                    logger.info("Sending ThinAgent full device data package for DeviceId: " + messageData.deviceId + " to agent: " + messageData.targetAgentId);
                  } else {
                    logger.info("Sending ThinAgent device data package for DeviceId: " + messageData.deviceId + " to agent: " + messageData.targetAgentId);
                  }
                }
              } catch (Exception e) {
                ErrorHandler.handleException(logger, e);
                // The failed message is re-queued at the tail and counted as tried, and it stops
                // blocking on an acknowledgement.
                if (waitingForAck == messageData) waitingForAck = null;
                messageQueue.add(message);
                allreadyTried+=1;
              }

            }
          }
          // Save message after done to reduce file accesses
          saveMessageQueue();
        }
      }
    } catch (InterruptedException e) {
      // Interruption from stopMessageQueue ends the handler; finally resets inHandler so the timer
      // can start a new one later.
      logger.info("AMQ MessageHandler interrupted");
    } catch (Exception e) {
      ErrorHandler.handleException(logger, e);
    } finally {
      inHandler = false;
    }
  }

  /**
   * Overwrites the store with the current queue in order; elements must be Serializable. Errors
   * are logged, not thrown.
   */
  public void saveMessageQueue() {
    try {
      FileOutputStream fo;
      ObjectOutputStream out;
      fo = new FileOutputStream(messageQueueStore);
      out = new ObjectOutputStream(fo);
      for (Object obj : messageQueue) {
        out.writeObject(obj);
      }
      out.close();
      fo.close();
    }  catch (Exception e) {
      ErrorHandler.handleException(logger, e);
    }
  }

  /**
   * Reads objects until EOFException leaves obj null. A missing file gives an empty queue; after
   * another error the queue keeps what was read so far.
   */
  public void loadMessageQueue() {
    messageQueue.clear();
    try {
      if (FileUtils.exists(messageQueueStore)) {
        FileInputStream fo = new FileInputStream(messageQueueStore);
        ObjectInputStream in = new ObjectInputStream(fo);
        Object obj = null;
        try {
          obj = in.readObject();
        } catch (EOFException e) {}
        while (obj != null) {
          messageQueue.add(obj);
          obj = null;
          try {
            obj = in.readObject();
          } catch (EOFException e) {}
        }
        in.close();
        fo.close();
      }
    }  catch (Exception e) {
      ErrorHandler.handleException(logger, e);
    }
  }

  /**
   * Empties the local queue and its file, then purges the broker's master queue and this slave's
   * queue; needs an open channel.
   */
  public void clearMessageQueue(String slaveAgentId) throws IOException {
    messageQueue.clear();

    saveMessageQueue();
    channel.queuePurge(getMasterQueueName());
    channel.queuePurge(getSlaveQueueName(slaveAgentId));
  }

  /**
   * While handling runs, the handler saves the queue after its pass. Otherwise the message is
   * saved at once so it survives a restart.
   */
  public void sendMessage(ThinAgentSyncData syncData) throws Exception {
    messageQueue.add(syncData);
    if (queueStartet) {
      synchronized (queueNotify) {
        queueNotify.notifyAll();
      }
    } else {
      saveMessageQueue();
    }
  }

  public boolean isExchangeInitialized() {
    return exchangeInitialized;
  }

  public boolean isQueueStartet() {
    return queueStartet;
  }

  public synchronized void setQueueStartet(boolean queueStartet) {
    this.queueStartet = queueStartet;
  }

  // === LISTENERS ===

  private class amqRecoveryListener implements ShutdownListener, RecoveryListener {

    /**
     * Every shutdown stops handling; the branches only choose the log text.
     */
    public void shutdownCompleted(ShutdownSignalException sig) {
      if (sig.isInitiatedByApplication()) {
        logger.warning("The connection to the RabbitMQ Sync server has been terminated.");
      } else if (sig.getReference() instanceof Channel) {
        int nb = ((Channel)sig.getReference()).getChannelNumber();
        logger.warning("A RabbitMQ consumer has been terminated. Channel #"+nb+", ");
      } else {
        logger.warning("The connection to the RabbitMQ Sync server got interrupted.");
      }
      stopMessageQueue();
    }

    /**
     * Only connection recovery restarts sending; channel recovery is just logged.
     */
    public void handleRecovery(Recoverable recoverable) {
      if (recoverable instanceof Connection) {
        logger.info("Connection to the RabbitMQ Sync server has been recovered.");
        startMessageQueue();
      }
      if (recoverable instanceof Channel) {
        int channelNumber = ((Channel)recoverable).getChannelNumber();
        logger.info("Connection to channel number "+channelNumber+" has been recovered.");
      }
    }

    public void handleRecoveryStarted(Recoverable recoverable) {
      if (recoverable instanceof Connection) {
        logger.warning("Connection to the RabbitMQ Sync server started to recover.");
      }
      if (recoverable instanceof Channel) {
        int channelNumber = ((Channel)recoverable).getChannelNumber();
        logger.warning("Connection to channel number "+channelNumber+" started to recover.");
      }
    }
  }
}
