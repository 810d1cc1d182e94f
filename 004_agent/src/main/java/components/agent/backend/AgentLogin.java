/*
 * Resolves the user behind a request from the authenticated identity that Jetty keeps in the HTTP
 * session. It then replaces that user with the stored login of the current agent's client or
 * customer, chosen by contact id, and fills in license, support and platform flags. The noLogin
 * and allowBranding flags are set through setters, and allowBranding also forces isFlat on each
 * returned login. getHMACDigest exposes 16 random bytes that each instance creates once.
 */
package components.agent.backend;

import components.agent.manager.AgentManager;
import components.base.cipher.Utils;
import components.base.utils.RuntimeUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.manager.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Authentication;

public class AgentLogin implements IBackendLogin
{
	protected boolean noLogin = false;
	protected boolean allowBranding = false;
	/**
	 * Generated once per instance, so every new AgentLogin yields a different digest.
	 */
	private byte[] hmacDigest = Utils.randomByteString(16);
	
	public AgentLogin()
	{
	}
	
	@Override
	public UserLogin getLogin(HttpServletRequest req) throws InterruptedException
	{
		UserLogin login = null;
		
		// getSession() creates a session if none exists; without this attribute the method returns
		// null.
		Authentication authentication = (Authentication) req.getSession().getAttribute("org.eclipse.jetty.security.UserIdentity");
		if (authentication != null)
		{
			// The cast requires the principal to be an AgentLoginService.KnownUser; any other
			// principal type throws ClassCastException.
			login = ((AgentLoginService.KnownUser)((Authentication.User)authentication).getUserIdentity().getUserPrincipal()).getUser();
		}
		if (login != null)
		{
			// The session user only supplies contact and user ids; the returned object always
			// comes from the current agent's client or customer login lists.
			if (login.contactId.equals("11111111111111111111111111111111"))
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getById(login.userId);
			else if (login.contactId.equals("33333333333333333333333333333333"))
			{
				// Copy of the client admin login with full rights
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLogin("admin");
				// Cloning keeps the rights granted below on the copy instead of on the object
				// returned by getByLogin.
				login = login.clone();
				login.hideElements = false;
				login.manageAgents = true;
				login.manageConfig = true;
				login.manageDevices = true;
				login.manageNotifications = true;
				login.manageUsers = true;
				login.manageSupplies = true;
				login.autoManager = false;
				login.autoMonitor = false;
				login.monitorDevices = true;
				login.useServiceModule = true;
				login.viewStatistics = true;
				login.assignedAgents = "";
			}
			else
				login = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getCustomer().logins.getById(login.userId);
			// Each handler is looked up again for every field, so the values reflect the agent's
			// state at the time of this call.
			login.deviceWebProtocol = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getDeviceWebProtocol();
			// Allowing branding sets isFlat even when the license has no flat option.
			login.isFlat = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).isFlatEnabled() || isAllowBranding();
			login.canChangeNetwork = RuntimeUtils.getInstance().isRaspberry();
			login.isLicenseInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isInvalid();
			login.isSupportInvalid = AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getAgentLicenses().isSupportInvalid();
			login.isLicenseOut = !AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasLicense();
			login.isSupportOut = !AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).hasSupport();
			// Dates are formatted as two-digit day, two-digit month and four-digit year, joined by
			// dots; a null date leaves the field untouched.
			if (AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil()!=null)
				login.supportUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getSupportUntil());
			if (AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil()!=null)
				login.licenseUntil = new SimpleDateFormat("dd.MM.yyyy").format(AgentManager.getInstance().getLicenseHandler(ConfigManager.getCurrentConfig().getAgentId()).getLicenseUntil());
		}

		return login;
	}

	@Override
	public boolean isNoLogin()
	{
		return noLogin;
	}

	/**
	 * @param noLogin the noLogin to set
	 */
	@SuppressWarnings("unused")
	public void setNoLogin(boolean noLogin)
	{
		this.noLogin = noLogin;
	}
	
	public void setAllowBranding(boolean allowBranding)
	{
		this.allowBranding = allowBranding;
	}
	
	public boolean isAllowBranding()
	{
		return allowBranding;
	}
	
	@Override
	public String getHMACDigest()
	{
		try
		{
			// Java always supports this charset, so the catch branch is not reached in practice.
			return new String(hmacDigest, "ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
