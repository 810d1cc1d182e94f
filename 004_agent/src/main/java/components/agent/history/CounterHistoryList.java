package components.agent.history;

import components.core.history.HistoryList;

/**
 * Counter history of the devices, with the kinds of counters its entries hold.
 */
public class CounterHistoryList extends HistoryList<CounterHistory> {

    private static final long serialVersionUID = 1L;

    /** the entries hold color level counters */
    public boolean incColorLevels = false;
    /** the entries are {@link TCounterHistory} with extended counters */
    public boolean incTCounters = false;

}
