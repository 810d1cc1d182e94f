package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * Base of the agent's schedulers: a TaskScheduler that logs its task runs and plans to the given logger
 * (none if null).
 */
public class BaseScheduler extends TaskScheduler {

	public BaseScheduler(Logger log, String name) {
		super(name);
		this.log = log;
	}

	@Override
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException {
		super.start();
		if (log != null) {
			for (Task task : getTasks()) {
				log.info("Scheduler " + name + ": task " + task.getClass().getSimpleName() + " next run: " + task.getNextRun());
			}
		}
	}
}
