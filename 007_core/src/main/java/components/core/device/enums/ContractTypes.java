package components.core.device.enums;

/**
 * Enum for contract modes.
 * Changes has to be done in properties as well!
 * 
 */
public enum ContractTypes {
	disabled, // no contracts active
	systemGlobal, // only global based contracts
	systemDevice, // only device based contracts
	groupGlobal, // only global based contracts within a group
	groupDevice, // only device based contracts within a group
	device; // device based contract
}
