/*
 * Keeps one shared queue of widget messages bound to an agent id, where senders append a message
 * and then wake every thread waiting on the notify lock.
 */
package components.core.widget;

import components.common.rabbitmq.AmqWidgetData;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for the widget message queuing. Implements Singleton as the same message queue should be used every time.
 * Use initInstance(agentId) to instantiate. 
 */
public class BaseWidgetMessageQueue 
{
	protected static BaseWidgetMessageQueue instance;
	protected Object queueNotify = new Object();
    protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<>();
    public String agentId = null;
    
	 public static BaseWidgetMessageQueue getInstance()
	 {
		 return instance;
	 }
	 
	 

	 public static BaseWidgetMessageQueue initInstance(String agentId) throws Exception
	 {
		 // A later call with a different agent id returns the existing instance unchanged.
		 if (instance == null)
		 {
			 instance = new BaseWidgetMessageQueue();
			 instance.agentId = agentId;
		 }
		 
		 return instance;
	 }
	 
	 public static BaseWidgetMessageQueue reinitInstance() throws Exception
	 {
		 // Requires a prior initInstance call; the fresh instance starts with an empty queue.
		 String agentId = instance.agentId;
		 instance = null;
		 return initInstance(agentId);
	 }

	 
	 public void sendWidgetMessage(AmqWidgetData widgetData) throws Exception
	 {
		 // Adding before notifying lets a woken waiter find the message already queued.
		 this.messageQueue.add(widgetData);
		 synchronized (this.queueNotify)
		 {
			 this.queueNotify.notifyAll();
		 }
	 }

	 
}
