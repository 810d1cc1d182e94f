/*
 * Collection of AgentService entries stored as one XML file. Its lookups split entries into
 * agent-specific ones, with a non-empty agentId, and server-wide ones, with a null or empty
 * agentId. Filters return new lists that share the same AgentService objects, and single lookups
 * return the first match in list order. Loading and saving go through XMLMapper; of the instance
 * methods only saveServiceList is synchronized.
 */
package components.base.services;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "agentServicesList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AgentServiceList extends ArrayList<AgentService> 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Exposes the list itself as a property so each entry is written as an agentService element.
	 */
	@XmlElement(name = "agentService")	
	public AgentServiceList getList()
	{
		return this;
	}        	

        public AgentServiceList getByService(int serviceType)
        {
            AgentServiceList res = new AgentServiceList();
            for(AgentService as:this)
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) && 
                        as.getServiceType() == serviceType)
                    res.add(as);
            
            return res;
        }
        
        /**
         * Leaves out server-wide entries as well as entries of the given type.
         */
        public AgentServiceList getNotByService(int serviceType)
        {
            AgentServiceList res = new AgentServiceList();
            for(AgentService as:this)
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) && 
                        as.getServiceType() != serviceType)
                    res.add(as);
            
            return res;
        }
            
        /**
         * Agent ids match case-insensitively; passing null matches nothing, since
         * equalsIgnoreCase(null) is false.
         */
        public AgentServiceList getAgentServices(String agentId)
        {
            AgentServiceList res = new AgentServiceList();
            for(AgentService as:this)
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) && 
                        as.getAgentId().equalsIgnoreCase(agentId))
                    res.add(as);
            
            return res;
        }
        
        /**
         * Returns the first matching entry or null; later duplicates for the same agent and type
         * are never reached.
         */
        public AgentService getAgentService(String agentId,int serviceType)
        {
            for(AgentService as:this)
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) && 
                        as.getAgentId().equalsIgnoreCase(agentId) &&
                        as.getServiceType() == serviceType)
                    return as;
            
            return null;
        }
        
        /**
         * Collects only entries whose agentId is null or empty, of every service type.
         */
        public AgentServiceList getServerFullServices()
        {
            AgentServiceList res = new AgentServiceList();
            for(AgentService as:this)
                if (StringUtils.isNullOrEmpty(as.getAgentId()))
                    res.add(as);
            
            return res;
        }
        
        public AgentService getServerFullService(int serviceType)
        {
            for(AgentService as:this)
                if (as.getServiceType() == serviceType &&
                        StringUtils.isNullOrEmpty(as.getAgentId()))
                    return as;
            
            return null;
        }
        
        /**
         * A missing entry counts as disabled; server-wide entries are not consulted here.
         */
        public boolean isServiceEnabled(String agentId,int serviceType)
        {
            AgentService as = getAgentService(agentId, serviceType);
            if (as == null)
                return false;
            return as.isServiceEnabled();
        }
        
        /**
         * True when a server-wide entry of the type exists, enabled or not, or when any entry of
         * the type is enabled. Example: with only {"A", type 2, disabled} the result is false;
         * adding {"", type 2} makes it true.
         */
        public boolean isServiceNeeded(int serviceType)
        {
            for(AgentService as:this) 
            {
                if (as.getServiceType() == serviceType && 
                        StringUtils.isNullOrEmpty(as.getAgentId()))
                    return true;
                if (as.getServiceType() == serviceType && 
                        as.isServiceEnabled())
                    return true;
            }
            return false;
        }
        
        /**
         * As in the single-argument form, any server-wide entry of the type counts; besides it,
         * only the named agent's enabled entry counts, not another agent's.
         */
        public boolean isServiceNeeded(String agentId,int serviceType)
        {
            for(AgentService as:this) 
            {
                if (as.getServiceType() == serviceType && 
                        StringUtils.isNullOrEmpty(as.getAgentId()))
                    return true;
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) &&
                        as.getAgentId().equalsIgnoreCase(agentId) &&
                        as.getServiceType() == serviceType && 
                        as.isServiceEnabled())
                    return true;
            }
            return false;
        }
        
	public synchronized void saveServiceList(String filename) 
        throws XMLStreamException,IOException 
	{
            XMLMapper.toXMLFileBuffered(this, filename, 65536);
	}

	/**
	 * A null or empty name or a file that does not exist returns an empty list; otherwise the file
	 * is parsed by XMLMapper.
	 */
	public static AgentServiceList loadServiceList(String filename) 
        throws XMLStreamException,IOException 
	{
            if(StringUtils.isNullOrEmpty(filename))
                return new AgentServiceList();
            
            File file = new File(filename);
            if(!file.exists())
                return new AgentServiceList();
                
            return XMLMapper.fromXMLFile(filename,AgentServiceList.class);
	}
        
	public AgentService addNew(AgentService e)
	{
            super.add(e);
            return e;
	}
}
