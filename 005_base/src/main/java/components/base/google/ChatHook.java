/*
 * Posts notifications to a webhook URL as JSON: either a plain text message or a card with a
 * header and labelled key/value widgets. Each public method builds its whole request body by
 * string concatenation, opens a fresh HTTPSConnection, posts once, reads the response code and
 * then closes the connection. The class keeps no state, so calls are independent and may come in
 * any order. Every method returns true only when the server answers HTTP 200; any exception goes
 * to ErrorHandler and yields false.
 */
package components.base.google;

import components.base.error.ErrorHandler;
import components.base.net.HTTPSConnection;

import java.net.HttpURLConnection;

public class ChatHook
{
	/**
	 * Sends message as the single "text" field of the body, placed between the quotes exactly as
	 * given.
	 */
	public boolean sendHookMessage(String message, String url)
	{
		boolean result = false;
		String json = new String("{\"text\": \"" + message + "\"}");

		try
		{
			HTTPSConnection https = new HTTPSConnection();
			// The content type declares UTF-8, and the last argument names the same charset for
			// the body; the three empty strings are passed to sendPost as they stand.
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			int resp = https.getResponse();
			// The status is already held in resp, so closing here does not affect the check that
			// follows.
			https.close();

			// Any other status leaves result false, including other 2xx codes; for example, a 201
			// or 204 answer returns false even though the request went through.
			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			// Failures while connecting, posting or reading the status land here; result is still
			// false because it is set only after a 200.
			ErrorHandler.handleException(e);
		}

		return result;
	}

	/**
	 * Builds a card whose header shows title and message, with one section listing three key/value
	 * widgets in order: customer, serverId, then agentId.
	 */
	public boolean sendHookCard(String title, String message, String customer, String serverId, String agentId, String url)
	{
		boolean result = false;
		// The \r\n and tab sequences only lay out the JSON text; the argument values are spliced
		// into the string literals exactly as passed.
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + title + "\",\r\n" + 
				"\t        \"subtitle\": \"" + message + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + customer + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + serverId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"                 {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"AgentId:\",\r\n" + 
				"\t                  \"content\": \"" + agentId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}");

		try
		{
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			int resp = https.getResponse();
			https.close();

			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}

		return result;
	}

	/**
	 * Builds the same card as sendHookCard without the agent widget, so its section holds two
	 * key/value entries: customer and serverId.
	 */
	public boolean sendHookCardServer(String title, String message, String customer, String serverId, String url)
	{
		boolean result = false;
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + title + "\",\r\n" + 
				"\t        \"subtitle\": \"" + message + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + customer + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + serverId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}");

		try
		{
			// Uses the same post, read, close and status-check sequence as the other methods, on a
			// new connection for this call.
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			int resp = https.getResponse();
			https.close();

			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}

		return result;
	}
	
	/**
	 * Builds the server card plus a third widget labelled Stack that carries the stack text.
	 */
	public boolean sendErrorCardServer(String title, String message, String stack, String customer, String serverId, String url)
	{
		boolean result = false;
		// On that Stack widget, contentMultiline is sent as the string "true", not a JSON boolean,
		// next to the stack content.
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + title + "\",\r\n" + 
				"\t        \"subtitle\": \"" + message + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + customer + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + serverId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t\t\t\t  {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"Stack:\",\r\n" + 
				"\t\t\t\t\t  \"contentMultiline\": \"true\",\r\n" + 
				"\t                  \"content\": \"" + stack + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}");

		try
		{
			HTTPSConnection https = new HTTPSConnection();
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			int resp = https.getResponse();
			https.close();

			// As in the other methods, only an exact 200 counts as success for the error card.
			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}

		return result;
	}
}
