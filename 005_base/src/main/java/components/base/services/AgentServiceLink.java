/*
 * JAXB-mapped record tying an agent and a service type to installer details: a title, a guid and
 * an installer URL. The public constructor assigns linkId from StringUtils.getUUDIString(). The
 * protected argument-free constructor leaves linkId null so it can be filled in later. All
 * accessors lock the instance.
 */
package components.base.services;

import components.base.utils.StringUtils;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AgentServiceLink 
{
	private String agentId;
        private int serviceType;        
        private String linkId;
        private String installerTitle;
        private String installerGuid;
        private String installerUrl;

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

        public synchronized String getLinkId() 
        {
                return linkId;
        }

        /**
         * Protected, so code outside the package and subclasses cannot replace the id assigned at
         * construction.
         */
        protected synchronized void setLinkId(String linkId) 
        {
                this.linkId = linkId;
        }
        
        public synchronized String getInstallerTitle() 
        {
                return installerTitle;
        }

        public synchronized void setInstallerTitle(String installerTitle) 
        {
                this.installerTitle = installerTitle;
        }

        public synchronized String getInstallerGuid() 
        {
                return installerGuid;
        }

        public synchronized void setInstallerGuid(String installerGuid) 
        {
                this.installerGuid = installerGuid;
        }

        public synchronized String getInstallerUrl() 
        {
                return installerUrl;
        }

        public synchronized void setInstallerUrl(String installerUrl) 
        {
                this.installerUrl = installerUrl;
        }

        /**
         * Gives JAXB an argument-free constructor; linkId stays null until set.
         */
        protected AgentServiceLink()
        {
        }
        
        /**
         * agentId is stored as given; a null or empty agentId makes this link invisible to
         * AgentServiceLinkList.getByService.
         */
        public AgentServiceLink(String agentId,int serviceType)
        {
            linkId = StringUtils.getUUDIString();
            this.agentId = agentId;
            this.serviceType = serviceType;
        }
}
