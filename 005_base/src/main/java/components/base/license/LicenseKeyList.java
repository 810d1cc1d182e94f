/*
 * Extends ArrayList with linear-search lookups, filters and bulk changes over license keys. Filter
 * methods return new lists holding the same key objects, so flag changes made through a result
 * also show in this list. Removal methods iterate an array snapshot, so removing from this list
 * mid-loop does not break the iteration. isLicenseActive combines a key's own state with extension
 * keys held in the same list.
 */
package components.base.license;

import java.util.ArrayList;

public class LicenseKeyList extends ArrayList<LicenseKey>
{
	/**
	 * Returns the first key with a matching id, or null if there is none; later duplicates are
	 * never reached.
	 */
	public LicenseKey getById(int licenseId)
	{
		for (LicenseKey t : this)
		{
			if (t.getLicenseId() == licenseId)
			{
				return t;
			}
		}

		return null;
	}

	/**
	 * Matches the key text ignoring case and returns the first hit or null; a null argument
	 * matches nothing.
	 */
	public LicenseKey getByKey(String key)
	{
		for (LicenseKey t : this)
		{
			if (t.getLicenseKey().equalsIgnoreCase(key))
			{
				return t;
			}
		}

		return null;
	}

	public boolean containsKey(String key)
	{
		for (LicenseKey t : this)
		{
			if (t.getLicenseKey().equalsIgnoreCase(key))
			{
				return true;
			}
		}

		return false;
	}

	public LicenseKeyList getByBaseId(int licenseId)
	{
		LicenseKeyList list = new LicenseKeyList();

		for (LicenseKey t : this)
		{
			if (t.getBaseLicenseId() == licenseId)
			{
				list.add(t);
			}
		}

		return list;
	}

	public LicenseKeyList getByType(LicenseKeyTypes keyType)
	{
		LicenseKeyList list = new LicenseKeyList();

		for (LicenseKey t : this)
		{
			if (t.getKeyType() == keyType)
			{
				list.add(t);
			}
		}

		return list;
	}

	public LicenseKeyList getByTypeAndProduct(LicenseKeyTypes keyType, ProductTypes productType)
	{
		LicenseKeyList list = new LicenseKeyList();

		for (LicenseKey t : this)
		{
			if (t.getKeyType() == keyType && t.getProductType() == productType)
			{
				list.add(t);
			}
		}

		return list;
	}

	public LicenseKeyList getByTypeAndBaseId(LicenseKeyTypes keyType, int licenseId)
	{
		LicenseKeyList list = new LicenseKeyList();

		for (LicenseKey t : this)
		{
			if (t.getBaseLicenseId() == licenseId && t.getKeyType() == keyType)
			{
				list.add(t);
			}
		}

		return list;
	}

	public LicenseKeyList getByTypeAndId(LicenseKeyTypes keyType, int licenseId)
	{
		LicenseKeyList list = new LicenseKeyList();

		for (LicenseKey t : this)
		{
			if (t.getLicenseId() == licenseId && t.getKeyType() == keyType)
			{
				list.add(t);
			}
		}

		return list;
	}

	public void setAllInvalid()
	{
		LicenseKey[] keyArray = new LicenseKey[this.size()];

		for (LicenseKey key : this.toArray(keyArray))
			key.setInvalid(true);
	}

	public void setAllValid()
	{
		LicenseKey[] keyArray = new LicenseKey[this.size()];

		for (LicenseKey key : this.toArray(keyArray))
			key.setInvalid(false);
	}

	/**
	 * Iterates a snapshot of the demo keys so that remove can change this list without a
	 * ConcurrentModificationException.
	 */
	public void removeDemoKeys()
	{
		LicenseKey[] keyArray = new LicenseKey[this.getByType(LicenseKeyTypes.DemoKey).size()];

		for (LicenseKey key : this.getByType(LicenseKeyTypes.DemoKey).toArray(keyArray))
			this.remove(key);
	}

	public void removeAllKeys()
	{
		LicenseKey[] keyArray = new LicenseKey[this.size()];

		for (LicenseKey key : this.toArray(keyArray))
			this.remove(key);
	}

	/**
	 * Unlike getByKey, this compares case-sensitively against the fixed key literal, and every
	 * matching entry is removed.
	 */
	public void removeClearKeys()
	{
		LicenseKey[] keyArray = new LicenseKey[this.size()];

		for (LicenseKey key : this.toArray(keyArray))
		{
			if (key.getLicenseKey().equals("00000-00000-00000-00000-000000"))
				this.remove(key);
		}
	}
	
	public boolean hasClearKey()
	{
		LicenseKey[] keyArray = new LicenseKey[this.size()];

		for (LicenseKey key : this.toArray(keyArray))
		{
			if (key.getLicenseKey().equals("00000-00000-00000-00000-000000"))
				return true;
		}
		
		return false;
	}

	public void removeDemoKeys(ProductTypes type)
	{
		LicenseKey[] keyArray = new LicenseKey[this.getByType(LicenseKeyTypes.DemoKey).size()];

		for (LicenseKey key : this.getByType(LicenseKeyTypes.DemoKey).toArray(keyArray))
		{
			if (key.getProductType() == type)
			{			
				this.remove(key);
			}
		}
	}

	/**
	 * Removes both activation and support keys, in two passes with a fresh snapshot for each type.
	 */
	public void removeActivationKeys()
	{
		LicenseKey[] keyArray = new LicenseKey[this.getByType(LicenseKeyTypes.ActivationKey).size()];

		for (LicenseKey key : this.getByType(LicenseKeyTypes.ActivationKey).toArray(keyArray))
			this.remove(key);

		keyArray = new LicenseKey[this.getByType(LicenseKeyTypes.SupportKey).size()];

		for (LicenseKey key : this.getByType(LicenseKeyTypes.SupportKey).toArray(keyArray))
			this.remove(key);
	}
		
	/**
	 * Clears the key's extended flag first so a value from an earlier call never survives. If the
	 * key itself is inactive and is one of the two flat product types, the first active
	 * ProductExtensionKey in this list, whatever its product, makes the result true and sets the
	 * extended flag. Other products get only their own state.
	 */
	public boolean isLicenseActive(LicenseKey key)
	{
		boolean active = false;
		key.setLicenseExtended(false);

		active = key.isLicenseActive();

		if (!active)
		{
			// flat licenses may still be active through any active product extension key
			if (key.getProductType() == ProductTypes.SCAgentFlat || key.getProductType() == ProductTypes.SCServerFlat)
			{
				LicenseKeyList keyList = this.getByType(LicenseKeyTypes.ProductExtensionKey);
				
				for (LicenseKey ekey : keyList)
				{
					active = ekey.isLicenseActive();

					if (active)
					{
						key.setLicenseExtended(active);
						break;
					}
				}
			}
		}
		
		return active;
	}
}
