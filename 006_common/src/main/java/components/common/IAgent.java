package components.common;

// An agent that handlers can be attached to (see IContactHandler.setAgent)
public interface IAgent {
}
