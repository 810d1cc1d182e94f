/*
 * Authenticates logins to the agent's embedded Jetty server against the user logins of the agent's
 * own customer or client contact. login resolves the name through getUser, which finds the
 * UserLogin, builds a Credential from its stored password and assembles a read-only Subject with
 * role principals. It then checks the supplied credentials against that Credential. Each
 * successful login is cached in _users by principal name, and validate accepts only cached
 * identities whose principal reports itself authenticated.
 */
package components.agent.backend;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorHandler;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Credential;

public class AgentLoginService extends AbstractLifeCycle implements LoginService
{
	/**
	 * When non-empty, stored passwords are passed through Utils.hmacDigest with HmacMD5 and this
	 * value before they are compared with submitted credentials.
	 */
	private String authDigest = "";
	protected IdentityService _identityService = new DefaultIdentityService();
	protected String _name;
	/**
	 * Keyed by principal name, so a later login of the same name replaces the earlier identity.
	 */
	protected final ConcurrentMap<String,UserIdentity> _users = new ConcurrentHashMap<String,UserIdentity>();

	public interface UserPrincipal extends Principal,Serializable
	{
		boolean authenticate(Object credentials);
		boolean isAuthenticated();
	}

	public AgentLoginService()
	{
		setName(Branding.agentShortName);
	}

	public AgentLoginService (String name)
	{
		setName(name);
	}

	/**
	 * The hmac argument becomes authDigest; the other constructors leave it empty, so passwords
	 * are compared as stored.
	 */
	public AgentLoginService (String name, String hmac)
	{
		setName(name);
		authDigest = hmac;
	}

	public String getAuthDigest()
	{
		return authDigest;
	}

	public String getName()
	{
		return _name;
	}

	public IdentityService getIdentityService()
	{
		return _identityService;
	}

	/**
	 * Like setName, this may only be called before the service is started, because isRunning makes
	 * it throw afterwards.
	 */
	public void setIdentityService(IdentityService service)
	{
		if (isRunning())
			throw new IllegalStateException("Running");
		_identityService = service;
	}

	public void setName(String name)
	{
		if (isRunning())
			throw new IllegalStateException("Running");
		_name = name;
	}

	@Override
	protected void doStart () throws Exception {
		super.doStart();
	}

	@Override
	protected void doStop () throws Exception {
		super.doStop();
	}

	@Override
	public void logout(UserIdentity user)
	{
	}

	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + "[" + _name + "]";
	}

	/**
	 * Get a user identity by name.
	 * Looks the login up in the logins of the agent's customer or client.
	 *
	 * @param userName    full user name in the form <i>xxxx@yyyy</i>.
	 */
	public synchronized UserIdentity getUser(String userName, ServletRequest request) throws InterruptedException
	{
		// For "@admin" the split gives client "" and login "admin"; for "1234@bob" it gives client
		// "1234" and login "bob".
		String split[] = userName.split("@");
		String client = split[0];
		String login = split[1];

		UserLogin userLogin = null;
		UserIdentity identity = null;
		// An empty client part searches the customer's logins first, except for the literal login
		// "admin", which is looked up among the client's logins.
		if (StringUtils.isNullOrEmpty(client))
		{
			Customer c = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getCustomer();
			if (login.equals("admin"))
			{
				userLogin = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLogin(login);
			}
			else
			{
				userLogin = c.logins.getByLogin(login);
			}

			// Falls back to getByLoginEx on the client's logins when the first lookup finds
			// nothing.
			if (userLogin == null)
				userLogin = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient().logins.getByLoginEx(login);
		}
		else
		{
			Client c = AgentManager.getInstance().getContactHandler(ConfigManager.getCurrentConfig().getAgentId()).getClient();
			// A named client part must match the agent's client contactNo, ignoring case; any
			// other value leaves userLogin null, so the method returns null.
			if (!StringUtils.isNullOrEmpty(c.contactNo) && client.equalsIgnoreCase(c.contactNo))
					userLogin = c.logins.getByLoginEx(login);
		}
		if (userLogin!=null)
		{
			Credential password;
			String md5HMAC = userLogin.userPassword;

			// With authDigest set, the expected credential is the HMAC of the stored password
			// rather than the password itself, so clients must submit that digest.
			if (!StringUtils.isNullOrEmpty(authDigest))
				md5HMAC = Utils.hmacDigest(userLogin.userPassword, authDigest, "HmacMD5");			
			
			// Jetty's Credential.getCredential reads a prefix such as "MD5:" or "CRYPT:" when
			// present and otherwise treats the string as a plain password.
			password = Credential.getCredential(md5HMAC);

			Principal userPrincipal = new AgentLoginService.KnownUser(userLogin, password);
			Subject subject = new Subject();
			subject.getPrincipals().add(userPrincipal);
			// The expected credential value is kept as a private credential of the subject.
			subject.getPrivateCredentials().add(md5HMAC);

			// Every found user gets "user"; each true permission flag adds its role. For example,
			// manageUsers true and writeAccess false give user, manageUsers and readOnly.
			List<String> roles = new ArrayList<String>();
			roles.add("user");
			
			if (userLogin.manageConfig)
				roles.add("manageConfig");
			if (userLogin.manageDevices)
				roles.add("manageDevices");
			if (userLogin.manageUsers)
				roles.add("manageUsers");
			if (userLogin.manageNotifications)
				roles.add("manageNotifications");
			if (userLogin.viewStatistics)
				roles.add("viewStatistics");
			if (userLogin.useServiceModule)
				roles.add("useServiceModule");
			if (userLogin.editDeviceBasicdata)
				roles.add("editDeviceBasicdata");
			if (!userLogin.writeAccess)
				roles.add("readOnly");
			
			for (String role: roles)
				subject.getPrincipals().add(new RolePrincipal(role));

			// The subject is sealed before it is wrapped in the identity, so later code cannot add
			// principals or credentials to it.
			subject.setReadOnly();
			identity = _identityService.newUserIdentity(subject,userPrincipal,roles.toArray(new String[roles.size()]));
		}

		return identity;
	}

	@Override
	public UserIdentity login (String username,Object credentials, ServletRequest request)
	{
		// A null name is rejected before getUser, which would otherwise fail on split.
		if (username == null)
			return null;

		UserIdentity user = null;
		try
		{
			user = getUser(username, request);
		}
		catch (InterruptedException e)
		{
			// An interrupt during lookup is handed to ErrorHandler, and user stays null, so the
			// login fails with null.
			ErrorHandler.handleException(e);
		}
		if (user != null)
		{
			UserPrincipal principal = (UserPrincipal)user.getUserPrincipal();
			// In no-login mode the found user is cached and returned without checking the supplied
			// credentials.
			if (AgentBackendService.getInstance().backendLogin.isNoLogin())
			{
				_users.put(user.getUserPrincipal().getName(),user);
				return user;
			}
			else if (principal.authenticate(credentials))
			{
				_users.put(user.getUserPrincipal().getName(),user);
				return user;
			}
			else
				return null;
		}
		
		return null;
	}

	@Override
	public boolean validate (UserIdentity user) {
		// Only identities cached by a successful login are accepted; the cast assumes the
		// principal is a UserPrincipal, as getUser creates it.
		if (_users.containsKey(user.getUserPrincipal().getName())) {
			return ((UserPrincipal)user.getUserPrincipal()).isAuthenticated();
		}

		return false;
	}

	public static class RolePrincipal implements Principal, Serializable
	{
		private static final long serialVersionUID = 2998397924051854402L;
		private final String _roleName;
		public RolePrincipal(String name) {
			_roleName=name;
		}

		@Override
		public String getName() {
			return _roleName;
		}
	}

	/** Represents an anonymous user.
	 * <p>
	 * This class can be used to inject an anonymous/unidentified user into the JAAS system.
	 */
	public static class Anonymous implements UserPrincipal, Serializable
	{
		private static final long	serialVersionUID	= 1097640442553284845L;

		@Override
		public boolean isAuthenticated()
		{
			// An anonymous principal never counts as authenticated, so validate returns false for
			// it even when its name is cached.
			return false;
		}

		@Override
		public String getName()
		{
			return "Anonymous";
		}

		@Override
		public boolean authenticate(Object credentials)
		{
			return false;
		}
	}

	/** Represents a "known" user - that is a user backed by a {@link UserLogin}. */
	public static class KnownUser implements UserPrincipal, Serializable {
		private static final long	serialVersionUID	= -6226920753748399662L;

		private final Credential	_credential;
		private final UserLogin _userLogin;

		public KnownUser(UserLogin userLogin, Credential credential)
		{
			_credential	= credential;
			_userLogin	= userLogin;
		}

		@Override
		public boolean authenticate(Object credentials)
		{
			// A null credential means no password can match, so authentication fails instead of
			// throwing.
			return _credential != null && _credential.check(credentials);
		}

		@Override
		public String getName() {
			return _userLogin.userLogin;
		}

		@Override
		public boolean isAuthenticated() {
			// A KnownUser is built only after its UserLogin is found, so once login has cached it,
			// validate accepts it.
			return true;
		}

		@Override
		public String toString()
		{
			return _userLogin.userLogin;
		}

		public UserLogin getUser()
		{
			return _userLogin;
		}
	}
}
