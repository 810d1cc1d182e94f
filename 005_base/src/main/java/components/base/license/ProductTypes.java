/*
 * Enumerates licensable products with a numeric value of ordinal plus one and a display name built
 * from branding short names; get maps a value back to its constant or returns null.
 */
package components.base.license;

import components.base.branding.Branding;

public enum ProductTypes
{
	SCAgent,
	SCAgentFlat,
	SCServer,
	SCServerFlat,
	SCServerInterface,
	SCSuccessInterface,
	SimplePrint,
	SCXMLClientInterface;
	
	public int getValue()
	{
		return this.value;
	}

	/**
	 * SCServer and SCServerFlat use the server short name, all other branded products use the
	 * agent short name, and SimplePrint returns a fixed label.
	 */
	public String getDisplayName()
	{
		switch (this)
		{ 
			case SCAgent:
				return Branding.agentShortName + " Agent";
	
			case SCAgentFlat:
				return Branding.agentShortName + " Agent Flat";

			case SCServerInterface:
				return Branding.agentShortName + " Server Interfaces";
			
			case SCServer:
				return Branding.serverShortName + " Server";
				
			case SCServerFlat:
				return Branding.serverShortName + " Server Flat";
				
			case SCSuccessInterface:
				return Branding.agentShortName + " Success Interfaces";
			
			case SCXMLClientInterface:
				return Branding.agentShortName + " XML Client Interfaces";						

			case SimplePrint:
				return "SimplePrint";
				
			default:
				return "";
		}
	}
	
	public String getName()
	{
		return this.name();
	}

	private int value;
	ProductTypes()
	{
		this.value = this.ordinal() + 1;
	}

	public static ProductTypes get(int value)
	{
		for (ProductTypes l : ProductTypes.values())
		{
			if (l.value == value)
			{
				return l;
			}
		}
		return null;
	}
}
