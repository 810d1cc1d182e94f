package components.core.interfaces;

import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;

public interface ICommandHandler {

    public RemoteCommandList getRemoteCommands();

    /**
     * Adds and executes remote command on store agent
     *
     * @param command types of remote command
     * @param Paraeter first parameter of command
     * @param Userlogin userlogin that executed the command
     * @param deviceid optional parameter for command DoDeviceWalk
     */
    public void addRemoteCommand(CommandEnum command, String Paraeter, String Userlogin,
            String deviceid);

    /**
     * Adds new remote command to list of commands.
     *
     * @param command CommandEnum type of remote command
     * @param deviceid ID of device
     * @param orderid of order
     * @param cost cost parameter of command
     * @param testmodus if true command is executed in test modus
     * @return exception message if an error occurs
     * @throws Exception
     */
    public String runCmd(CommandEnum command, String deviceid, String orderid, String cost, boolean testmodus) throws Exception;

    /**
     * Adds new remote command to list of commands.
     *
     * @param command types of remote command
     * @param deviceid ID of device
     * @param orderid of order
     * @param cost cost parameter of command
     * @param testmodus if true command is executed in test modus
     * @param password password for the command
     * @return exception message if an error occurs
     * @throws Exception
     */
    public String runCmd(CommandEnum command, String deviceid, String orderid, String cost, boolean testmodus, String password) throws Exception;

    /**
     * Run next waiting command in list.
     *
     */
    public void runRemoteCommands();

    /**
     * Run the given command.
     *
     * @param command command to run
     */
    public void runRemoteCommand(RemoteCommand command);

    /**
     * update the agent (download and run installer). Only installer for own os will be downloaded.
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String agentUpdate() throws Exception;

    /**
     * update the models. This will download new version of models.xml and walk.zip from aws3.
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String modelUpdate() throws Exception;

    /**
     * update the security key. This will download new key from aws3.
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String keyUpdate() throws Exception;

    /**
     * sends logfiles to aws3
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String sendLogFiles() throws Exception;

    /**
     * reassign parts. Rescan/reassign supplys of all devices on this store agent
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String reasignParts() throws Exception;

    /**
     * synchronizes the agent.
     *
     * @param fullSync true for a full sync
     * @return exception if this is set is is returned if error occurs
     */
    public String snycAgent(boolean fullSync);

    /**
     * trigger service restart.
     *
     * @return exception if this is set is is returned if error occurs
     */
    public String restartService();

}
