package components.base.config;

// Base of versioned settings objects: each kind names the version of its current layout
public abstract class Config {

	protected abstract int currentVersion();
}
