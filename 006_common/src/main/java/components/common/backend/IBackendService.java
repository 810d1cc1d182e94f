package components.common.backend;

/**
 * Interface for backend components i.e. the central service object used by an application. 
 *
 */
public interface IBackendService {
	
	void initServer();
	void startServer() throws Exception;
	void stopServer() throws Exception;
	void stopServer(String user, String password, String host, String port) throws Exception;
	boolean isStarted();
	void restartServer() throws Exception;
	GUIStateStore getGuiStates();
	
}
