/*
 * List of AgentServiceLink entries that JAXB reads and writes as one XML document, with a filter
 * by service type and file load and save helpers built on XMLMapper.
 */
package components.base.services;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "agentServiceLinkList")
public class AgentServiceLinkList extends ArrayList<AgentServiceLink> 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returning the list itself under this element name makes JAXB write each entry as an
	 * agentServiceLink element inside agentServiceLinkList.
	 */
	@XmlElement(name = "agentServiceLink")	
	public AgentServiceLinkList getList()
	{
		return this;
	}
	
        /**
         * Returns a new list holding the same link objects; entries with a null or empty agentId
         * are skipped even when their type matches.
         */
        public AgentServiceLinkList getByService(int serviceType)
        {
            AgentServiceLinkList res = new AgentServiceLinkList();
            for(AgentServiceLink as:this)
                if (!StringUtils.isNullOrEmpty(as.getAgentId()) && 
                        as.getServiceType() == serviceType)
                    res.add(as);
            
            return res;
        }
        
	public synchronized void saveServiceLinkList(String filename) 
        throws XMLStreamException,IOException 
	{
            XMLMapper.toXMLFileBuffered(this, filename, 65536);
	}

	public static AgentServiceLinkList loadServiceLinkList(String filename) 
        throws XMLStreamException,IOException 
	{
            // A null or empty name or a file that does not exist yields an empty list instead of
            // an error.
            if(StringUtils.isNullOrEmpty(filename))
                return new AgentServiceLinkList();
            
            File file = new File(filename);
            if(!file.exists())
                return new AgentServiceLinkList();
                
            return XMLMapper.fromXMLFile(filename,AgentServiceLinkList.class);
	}
        
	/**
	 * Returns its argument so the caller can add an entry and keep using it in one expression.
	 */
	public AgentServiceLink addNew(AgentServiceLink e)
	{
            super.add(e);
            return e;
	}
}
