/*
 * Adds a base key string, null until set, to the product key inputs; it is read and written under
 * the instance lock.
 */
package components.base.license.params;

public class ProductExtensionKeyParams extends ProductKeyParams {

	protected String baseProductKey;

	synchronized public String getBaseProductKey() {
		return baseProductKey;
	}

	synchronized public void setBaseProductKey(String baseProductKey) {
		this.baseProductKey = baseProductKey;
	}

}
