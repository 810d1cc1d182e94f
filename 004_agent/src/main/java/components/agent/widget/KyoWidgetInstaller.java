/*
 * Sends a widget configuration command to a device as one ASCII line of JSON ending in a carriage
 * return, over a TCP connection to port 53000. The nested classes form the payload: an action name
 * wrapping a configuration that holds the service URL and an on/off flag.
 */
package components.agent.widget;

import components.base.error.ErrorHandler;
import components.common.mapper.JSONMapper;

import java.net.Socket;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

public class KyoWidgetInstaller
{
    @XmlRootElement
    @XmlType(propOrder = { "useServiceWidget", "serviceWidgetUrl" })
    protected class widgetConfig
    {
        // Kept out of annotation-based mapping; its value is exposed through getUseServiceWidget
        // as "true" or "false" instead.
        @XmlTransient
        public boolean isServiceWidget = true;
        public String getUseServiceWidget()
        {
            return Boolean.toString(isServiceWidget);
        }
        
        public String serviceWidgetUrl = "";
    }
    
    @XmlRootElement
    protected class widgetAction
    {
        public String Action = "SaveWidgetData";
        
        public widgetConfig Configuration = new widgetConfig();
    }

    public void deployKyoClient(String ip, String serialNumber, String modelName, String user, String userPw, String snmpv3User, String snmpv3pw, String key, String packagePath)
    {
    }
    
    public boolean sendWidgetConfig(String deviceAddress, String targetUrl) throws Exception
    {
        boolean result = false;
        try
        {
            widgetAction cmd = new widgetAction();
            cmd.Configuration.serviceWidgetUrl = targetUrl;
            String cmdString = JSONMapper.toJSON(cmd) + "\r";

            Socket socket = new Socket(deviceAddress, 53000);
            socket.getOutputStream().write(cmdString.getBytes("ASCII"));
            socket.getOutputStream().flush();
            // Checks only for bytes that have already arrived, without waiting, so a slower reply
            // is not read.
            if ( socket.getInputStream().available() > 0 )
            {
                byte buf[] = new byte[2048];
                String bufResult = "";
                int rb = socket.getInputStream().read(buf, 0, 2048);

                if ( rb > 0 )
                {
                    bufResult += new String(buf);
                }
                System.out.println(bufResult);
            }
            socket.close();
            // True means the command was written, whatever the device answered; any exception goes
            // to ErrorHandler and leaves false.
            result = true;
        }
        catch ( Exception e )
        {
            ErrorHandler.handleException(e);
        }
        return result;
    }

    
}
