package components.common.backend;

import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Serializes this data store as JSON, or as JSONP when the request carries a valid callback
 * parameter.
 */
@XmlRootElement
public class JSONResult<T> extends EXTJSDataStore<T> {
	@XmlTransient
	private HttpServletRequest req;
	@XmlTransient
	private HttpServletResponse resp;
	@XmlTransient
	public String contentType = "application/json";
	//success true means failed must be false.
	@XmlTransient
	public boolean failed;
	public String nestedMessage;
	public String fileName;
	public String contextId;
	
	
	
	public JSONResult() {
		
	}
	
	public JSONResult(HttpServletRequest req, HttpServletResponse resp) {
		this.req = req;
		this.resp = resp;
	}
	
	// a JSONP callback is a plain (dotted) function name
	private static boolean isCallbackName(String callback) {
		// Names like "cb" or "app.handler" pass; a value with parentheses, quotes or spaces fails
		// and the output is plain JSON.
		return !StringUtils.isNullOrEmpty(callback) && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*");
	}

	/**
	 * The overloads without a request use the req and resp fields, which the no-argument
	 * constructor leaves unset.
	 */
	public void stream2Json() throws JSONStreamException, IOException {
		stream2Json(req, resp, this, this.contentType);
	}
	
	public void stream2Json(String contentType) throws JSONStreamException, IOException {
		stream2Json(req, resp, this, contentType);
	}
	
	public String asJsonString() throws JSONStreamException, IOException {
		return asJsonString(req, resp, this, this.contentType);
	}
	
	public String asJsonString(String contentType) throws JSONStreamException, IOException {
		return asJsonString(req, resp, this, contentType);
	}	
	
	/**
	 * Streams posted Object to output stream with callback from HttpServletRequest
	 * 
	 * @param req
	 *            HTTP Servlet request containing callback paramater
	 * @param resp
	 *            HTTP Servlet response to write object as json to
	 * @param object
	 *            Object to map to json
	 * @param contentType
	 *            Content type to set for response
	 * @throws JSONStreamException
	 *             Problem streaming java object to json
	 * @throws IOException
	 *             Problem writing object as JSON
	 */
	public void stream2Json(HttpServletRequest req, HttpServletResponse resp,
			Object object, String contentType) throws JSONStreamException,
			IOException {
		//set total if not already set
		if (total == -1) {
			// -1 marks total as unset; it is filled from the data size so paging clients always
			// get a count.
			total = data.size();
		}

		// TODO evaluate ext/json content length
		resp.setContentType(contentType);
		resp.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
		String callback = req.getParameter("callback");
		ServletOutputStream os = resp.getOutputStream();
		// Without a valid callback the plain object is written; otherwise the output is wrapped as
		// callback(...);
		if (!isCallbackName(callback)) {
			JSONMapper.toJSONStreamBuffered(object, os);
		} else {
			os.print(callback + "(");
			JSONMapper.toJSONStreamBuffered(object, os);
			os.print(");");
		}
	}
	
	/**
	 * Buffers the whole output first so Content-Length can be set before any body bytes reach the
	 * response.
	 */
	public void stream2Json2(HttpServletRequest req, HttpServletResponse resp,
			Object object, String contentType) throws JSONStreamException,
			IOException {
		// fix content length issue for extjs display of json
		 
		//set total if not already set
		if (total == -1) {
			total = data.size();
		}		
		// TODO evaluate ext/json content length
		resp.setContentType(contentType);
		resp.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
		String callback = req.getParameter("callback");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ServletOutputStream os = resp.getOutputStream();
		if (!isCallbackName(callback)) {
			JSONMapper.toJSONStreamBuffered(object, bout);
		} else {
			// The regex limits callbacks to ASCII, so the default-charset getBytes gives one byte
			// per character.
			bout.write((callback + "(").getBytes());
			JSONMapper.toJSONStreamBuffered(object, bout);
			bout.write((");").getBytes());
		}
		// Byte count of the buffer, e.g. "cb(" plus 10 bytes of JSON plus ");" gives 15.
		resp.setHeader("Content-Length", String.valueOf(bout.size()));
		bout.writeTo(os);
	}
	
	/**
	 * Maps posted Object to a JSON string with callback from HttpServletRequest
	 * 
	 * @param req
	 *            HTTP Servlet request containing callback paramater
	 * @param resp
	 *            HTTP Servlet response to set content type and status on
	 * @param object
	 *            Object to map to json
	 * @param contentType
	 *            Content type to set for response
	 * @return Object as JSON string, wrapped in the callback if one is given
	 * @throws JSONStreamException
	 *             Problem streaming java object to json
	 * @throws IOException
	 *             Problem writing object as JSON
	 */
	public String asJsonString(HttpServletRequest req, HttpServletResponse resp,
			Object object, String contentType) throws JSONStreamException,
			IOException {
		//set total if not already set
		if (total == -1) {
			total = data.size();
		}		
		// TODO evaluate ext/json content length
		resp.setContentType(contentType);
		// Sets content type and status on resp even though the JSON is returned as a string
		// instead of written.
		resp.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
		String callback = req.getParameter("callback");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		if (!isCallbackName(callback)) {
			JSONMapper.toJSONStreamBuffered(object, bout);
		} else {
			bout.write((callback + "(").getBytes());
			JSONMapper.toJSONStreamBuffered(object, bout);
			bout.write((");").getBytes());
		}
		// Decodes the buffer with the platform default charset.
		return bout.toString();
	}	

	@XmlTransient
	public synchronized HttpServletRequest getReq() {
		return req;
	}

	public synchronized void setReq(HttpServletRequest req) {
		this.req = req;
	}

	@XmlTransient
	public synchronized HttpServletResponse getResp() {
		return resp;
	}

	public synchronized void setResp(HttpServletResponse resp) {
		this.resp = resp;
	}	
	

}
