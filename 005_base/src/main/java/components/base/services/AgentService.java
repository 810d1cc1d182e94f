/*
 * JAXB-mapped record of one service subscription. It holds the owning agent and service type, the
 * enabled and running flags, subscription dates, and the state of an attached connector. Every
 * accessor is synchronized on the instance, so single reads and writes are consistent across
 * threads, though no method updates several fields atomically. AgentServiceList treats a null or
 * empty agentId as a server-wide entry rather than one for a specific agent.
 */
package components.base.services;

import components.base.mapper.DateAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class AgentService 
{

	/**
	 * Values meant for serviceType; nothing in this class checks that serviceType is one of them.
	 */
	public static final int service_WIDGET = 1;
	public static final int service_SDS = 2;
	public static final int service_RPC = 3;
        public static final int service_KFS = 4;
	public static final int service_THINAGENT = 5;
	public static final int service_ERS = 6;
   	
	/**
	 * Neither argument constructor sets this; it stays 0 until setDealerNo is called.
	 */
	private int dealerNo;        

	private String serverId;
	/**
	 * Null or empty marks the entry as server-wide in AgentServiceList lookups.
	 */
	private String agentId;
        private int serviceType;
	/**
	 * Both flags start false, and neither constructor touches serviceRunning.
	 */
	private boolean serviceEnabled = false;
        private boolean serviceRunning = false;
        private Date subscriptionDate;
	private Date unsubscriptionDate;
	private Date subscriptionFreeUntil; 
        
        private String connectorId;
        /**
         * Defaults to 0 and is stored independently of connectorStateText; setting one never
         * updates the other.
         */
        private int connectorState;
        private String connectorStateText;
        private String connectorUrl;

	/**
	 * Argument-free constructor that JAXB needs to create instances while unmarshalling.
	 */
	public AgentService()
	{
	}
        
        /**
         * Sets only the subscription fields; serverId, dealerNo and every connector field stay at
         * their defaults.
         */
        public AgentService(String agentId,int serviceType,boolean serviceEnabled,
                Date subscriptionDate,Date unsubscriptionDate,
                Date subscriptionFreeUntil)
        {
            this.agentId = agentId;
            this.serviceType = serviceType;
            this.serviceEnabled = serviceEnabled;
            this.subscriptionDate = subscriptionDate;
            this.unsubscriptionDate = unsubscriptionDate;
            this.subscriptionFreeUntil = subscriptionFreeUntil;
        }
        
        /**
         * Adds connectorId to the set of the constructor above; connector state, state text and
         * URL remain unset.
         */
        public AgentService(String agentId,int serviceType,boolean serviceEnabled,
                Date subscriptionDate,Date unsubscriptionDate,
                Date subscriptionFreeUntil,String connectorId)
        {
            this.agentId = agentId;
            this.serviceType = serviceType;
            this.serviceEnabled = serviceEnabled;
            this.subscriptionDate = subscriptionDate;
            this.unsubscriptionDate = unsubscriptionDate;
            this.subscriptionFreeUntil = subscriptionFreeUntil;
            this.connectorId = connectorId;
        }

	/**
	 * The lock on the instance makes a value written through a setter on one thread visible to a
	 * getter on another.
	 */
	public synchronized int getDealerNo() 
	{
		return dealerNo;
	}

	public synchronized void setDealerNo(int dealerNo) 
	{
            this.dealerNo = dealerNo;
	}
        
        public synchronized String getServerId() 
        {
                return serverId;
        }
        
        public synchronized void setServerId(String serverId) 
        {                
                this.serverId = serverId;
        }
        
	public synchronized String getAgentId() 
	{
		return agentId;
	}

	public synchronized void setAgentId(String agentId) 
	{
            this.agentId = agentId;
	}
        
        public synchronized int getServiceType() 
        {
                return serviceType;
        }
        
        public synchronized void setServiceType(int serviceType) 
        {                
                this.serviceType = serviceType;
        }
        
        public synchronized boolean isServiceEnabled() 
        {
                return serviceEnabled;
        }

        public synchronized void setServiceEnabled(boolean serviceEnabled) 
        {
            this.serviceEnabled = serviceEnabled;
        }

        public synchronized boolean isServiceRunning() 
        {
                return serviceRunning;
        }

        public synchronized void setServiceRunning(boolean serviceRunning) 
        {
            this.serviceRunning = serviceRunning;
        }

	/**
	 * DateAdapter converts between the Date and its XML text; the setter carries no annotation
	 * because JAXB takes the adapter from the property's getter.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized Date getSubscriptionDate() 
	{
		return subscriptionDate;
	}

	public synchronized void setSubscriptionDate(Date subscriptionDate) 
	{
            this.subscriptionDate = subscriptionDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized Date getUnsubscriptionDate() 
	{
		return unsubscriptionDate;
	}

	public synchronized void setUnsubscriptionDate(Date unsubscriptionDate) 
	{
            this.unsubscriptionDate = unsubscriptionDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized Date getSubscriptionFreeUntil() 
	{
		return subscriptionFreeUntil;
	}

	public synchronized void setSubscriptionFreeUntil(Date subscriptionFreeUntil) 
	{
            this.subscriptionFreeUntil = subscriptionFreeUntil;
	}
        
        public synchronized String getConnectorId() 
        {
                return connectorId;
        }

        public synchronized void setConnectorId(String connectorId) 
        {
                this.connectorId = connectorId;
        }
                
        public synchronized int getConnectorState() 
        {                
                return connectorState;
        }

        public synchronized void setConnectorState(int connectorState) 
        {                
                this.connectorState = connectorState;
        }

        public synchronized String getConnectorUrl() 
        {                
                return connectorUrl;
        }

        public synchronized void setConnectorUrl(String connectorUrl) 
        {                
                this.connectorUrl = connectorUrl;
        }
        
        public synchronized String getConnectorStateText() 
        {                
                return connectorStateText;
        }

        public synchronized void setConnectorStateText(String connectorStateText) 
        {                
                this.connectorStateText = connectorStateText;
        }
}
