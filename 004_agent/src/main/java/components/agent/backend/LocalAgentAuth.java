/*
 * Holds login credentials bound through JAXB that arrive encoded. decode() turns them into plain
 * strings in a fixed order: the token is decrypted with a fixed key, the secret with the decrypted
 * token, and the id is Base64-decoded.
 */
package components.agent.backend;

import components.base.cipher.Utils;
import components.base.utils.StringUtils;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LocalAgentAuth
{
	public String	loginid = "";
	public String	logintoken = "";
	public String	loginsecret = "";
			
	public void decode()
	{
		logintoken = decodePassword(logintoken, "qwertz");
		// Must follow the token line, since the secret is decrypted with the plain token.
		loginsecret = decodePassword(loginsecret, logintoken);
	    loginid = new String(DatatypeConverter.parseBase64Binary(loginid));
	}
	
	/**
	 * Returns the input unchanged when it is null or empty or when decryption throws.
	 */
	protected String decodePassword(String password, String secret)
	{
		if (!StringUtils.isNullOrEmpty(password))
		{
			byte[] pwdBytes = DatatypeConverter.parseBase64Binary(password);
			byte[] crypted = DatatypeConverter.parseBase64Binary(password);
			try
			{
				pwdBytes = Utils.passwordDecrypt(secret, crypted);
				return new String(pwdBytes);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return password;
	}
}
