package components.common.store;

import components.base.locking.ReadWriteLockObject;

/**
 * Source of the store's record ids; subclasses load the last ids from the store once and count on under the write lock
 */
public class StoreIdManager extends ReadWriteLockObject {

	// true once the last ids are loaded from the store
	protected boolean loaded = false;

}
