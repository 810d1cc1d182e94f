/*
 * Builds chat webhook payloads and posts them to a caller-supplied URL. The payload is either a
 * plain text message or a card with a title, a subtitle and key/value widgets. Every caller value
 * is escaped by jsonText before it is spliced into the hand-written JSON. Each public method opens
 * its own HTTPSConnection, posts once and reports success only on status 200. Exceptions go to
 * ErrorHandler instead of the caller, and the class keeps no state between calls.
 */
package components.base.google;

import components.base.error.ErrorHandler;
import components.base.net.HTTPSConnection;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.net.HttpURLConnection;

public class ChatHook
{
	// the text as the content of a JSON string: quotes, backslashes and line breaks escaped
	private static String jsonText(String text)
	{
		// quoteAsString escapes the characters but adds no surrounding quotes, so callers place
		// the quotes themselves. For example, a"b becomes a\"b. String.valueOf turns a null
		// argument into the four letters null instead of throwing.
		return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(text)));
	}

	/**
	 * Sends message as the only "text" field. For example, Hi is posted as {"text": "Hi"}.
	 */
	public boolean sendHookMessage(String message, String url)
	{
		boolean result = false;
		// Without jsonText, a quote or line break in message would end the JSON string early.
		String json = new String("{\"text\": \"" + jsonText(message) + "\"}");

		try
		{
			HTTPSConnection https = new HTTPSConnection();
			// The body is declared as JSON in UTF-8, which matters for the non-ASCII label text
			// used in the card methods.
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			// The status code is read before close, so it is still available for the check below.
			int resp = https.getResponse();
			https.close();

			// Only exactly 200 counts as delivered. Any other status, including other 2xx codes
			// such as 204, returns false.
			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			// The exception is reported but not rethrown, so the caller learns of a network or URL
			// failure only through the false result.
			ErrorHandler.handleException(e);
		}

		return result;
	}

	/**
	 * Posts one card whose header takes title and message. Its single section holds three
	 * key/value widgets in this order: customer, serverId, agentId.
	 */
	public boolean sendHookCard(String title, String message, String customer, String serverId, String agentId, String url)
	{
		boolean result = false;
		// The tabs and CRLFs are only layout inside the JSON. The values that change per call are
		// the escaped arguments.
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + jsonText(title) + "\",\r\n" + 
				"\t        \"subtitle\": \"" + jsonText(message) + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(customer) + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(serverId) + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"                 {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"AgentId:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(agentId) + "\"\r\n" + 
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
			// Same send-and-check path as sendHookMessage, with the same outcome: true only on
			// 200.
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
	 * Same card as sendHookCard but without the agentId widget, leaving the customer and serverId
	 * widgets.
	 */
	public boolean sendHookCardServer(String title, String message, String customer, String serverId, String url)
	{
		boolean result = false;
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + jsonText(title) + "\",\r\n" + 
				"\t        \"subtitle\": \"" + jsonText(message) + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(customer) + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(serverId) + "\"\r\n" + 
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
			// Posting, status check and error handling match the other methods.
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
	 * Extends the server card with a third widget that carries stack. That widget sets
	 * contentMultiline to the string true.
	 */
	public boolean sendErrorCardServer(String title, String message, String stack, String customer, String serverId, String url)
	{
		boolean result = false;
		// Escaping turns each line break in stack into a \n sequence, so a multi-line stack trace
		// stays inside one JSON string.
		String json = new String("{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + jsonText(title) + "\",\r\n" + 
				"\t        \"subtitle\": \"" + jsonText(message) + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(customer) + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(serverId) + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t\t\t\t  {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"Stack:\",\r\n" + 
				"\t\t\t\t\t  \"contentMultiline\": \"true\",\r\n" + 
				"\t                  \"content\": \"" + jsonText(stack) + "\"\r\n" + 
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
			// Same post and status handling as the other card methods.
			https.sendPost(url, json, "", "", "", "application/json; charset=UTF-8", "UTF-8");

			int resp = https.getResponse();
			https.close();

			if (resp == HttpURLConnection.HTTP_OK)
				result = true;
		}
		catch (Exception e)
		{
			// Failures are reported here, and the method falls through to return false.
			ErrorHandler.handleException(e);
		}

		return result;
	}
}
