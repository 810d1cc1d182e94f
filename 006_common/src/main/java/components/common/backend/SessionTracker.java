/*
 * Gives each HTTP session its own temporary directory under a configured base directory and
 * deletes it when the session ends. The path travels in the session attribute sessionTemp, which
 * sessionCreated sets and sessionDestroyed reads, deletes and blanks. Session creation and
 * destruction are also written to the auth log whenever that log exists.
 */
package components.common.backend;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionTracker implements HttpSessionListener, ServletRequestListener {
	private String tempDir = "";
	
	public SessionTracker(String tempDir) {
		this.tempDir = tempDir;
	}
	
    @Override
    public void sessionCreated(HttpSessionEvent event) {
    	try {
			// A directory is made only when none is recorded yet, so an existing path is never
			// replaced.
			if (event.getSession().getAttribute("sessionTemp") == null) {
				// On IOException nothing is stored, and sessionDestroyed then skips deletion.
				String tmpDir =  Files.createTempDirectory(Paths.get(tempDir), "tmp").toAbsolutePath().toString();
				event.getSession().setAttribute("sessionTemp", tmpDir);
			}
		} catch (IOException e) {
			//ignore temp dir creation failure..  
		}
	}

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        Object sessionTemp = event.getSession().getAttribute("sessionTemp");
        String tmpDir = sessionTemp == null ? "" : sessionTemp.toString();
        if (!StringUtils.isNullOrEmpty(tmpDir)) {
        	PathUtils.delete(tmpDir, true);
        }
        // Blanks the attribute so later reads find an empty path.
        event.getSession().setAttribute("sessionTemp", "");
        if (LogManager.logger.getLogAuth() != null) {
			LogManager.logger.getLogAuth().info("Web Session id: " + event.getSession().getId() + " destroyed.");
		}
	}

	@Override
	public void requestDestroyed(ServletRequestEvent event) {
	}

	@Override
	public void requestInitialized(ServletRequestEvent event) {
		if (LogManager.logger.getLogAuth() != null) {
			HttpServletRequest request = (HttpServletRequest)event.getServletRequest();
			// getSession() creates a session when none exists; the request supplies the remote
			// address and port logged here.
			HttpSession session = request.getSession();
			if (session.isNew()) {
				LogManager.logger.getLogAuth().info("Web Session id: " + session.getId() + " created for: " + request.getRemoteAddr() + " port " + request.getRemotePort());
			}
		}
	}    
}
