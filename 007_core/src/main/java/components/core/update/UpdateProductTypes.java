package components.core.update;

/**
 * Kind of an update request (UpdateRequest.productType sent to the update server):
 * agent update package, license key update, model update, single model file and JRE.
 */
public enum UpdateProductTypes {
	agentUpdate(1),
	agentKeyUpdate(2),
	agentModelUpdate(3),
	modelFileUpdate(4),
	jreUpdate(98);

	private int value;

	public int getValue() {
		return this.value;
	}

	private UpdateProductTypes(int value) {
		this.value = value;
	}
}
