/*
 * Each factory from build() wraps the JVM default thread factory and renames its threads with the
 * prefix and its own counter, so two factories from one builder both start at 1.
 */
package components.base.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Builds thread factories whose threads carry a readable name ("<name>-1", "<name>-2", ...)
public class CustomThreadFactoryBuilder {

	private final String namePrefix;

	public CustomThreadFactoryBuilder(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public ThreadFactory build() {
		final ThreadFactory base = Executors.defaultThreadFactory();
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = base.newThread(runnable);
			thread.setName(namePrefix + "-" + count.incrementAndGet());
			return thread;
		};
	}
}
