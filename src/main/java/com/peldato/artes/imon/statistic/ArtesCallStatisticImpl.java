/*
 * Keeps call figures for the MBean of the same name. addTransaction counts each finished
 * transaction into every interval group, and each group splits it into one Figures per category
 * group and key. Groups with a number of seconds also keep the transactions themselves, so
 * cleanStatistics can drop those older than the interval and rebuild the figures from what is
 * left, while the "*" group only accumulates. getStatistics turns all figures into one open-type
 * table. init must run before the first counted transaction, since it sets the category groups
 * that counting reads.
 */
package com.peldato.artes.imon.statistic;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.imon.IMonitoringConstants;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.monitoring.CompletionType;
import com.peldato.util.monitoring.TransactionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Groups finished transactions by the category groups of STATISTIC_CATGROUP_DEFAULT and by interval
 * groups: "*" since start, or a number of seconds (scaled by the millis per second) back from now.
 */
public class ArtesCallStatisticImpl implements ArtesCallStatisticImplMBean {

	private static final String[] ITEMS = { "interval", "category", "key", "calls", "exceptions", "minDuration",
			"avgDuration", "maxDuration", "sentBytes", "receivedBytes" };
	private static final String NAME_DELIMITER = String.valueOf(IMonitoringConstants.STATISTIC_INFO_NAME_DELIMITER);
	private static final CompositeType ROW;
	private static final TabularType TABLE;

	static {
		try {
			// Item names double as descriptions; the duration items are doubles because min,
			// average and max are kept as doubles.
			ROW = new CompositeType("CallStatistic", "figures of the calls of one group", ITEMS, ITEMS,
					new OpenType<?>[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.LONG,
							SimpleType.LONG, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.LONG,
							SimpleType.LONG });
			// interval, category and key form the row index, so each row must be unique in these
			// three; Group's figure ids keep them unique within one interval.
			TABLE = new TabularType("CallStatistics", "call figures per group", ROW,
					new String[] { "interval", "category", "key" });
		} catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Interval group name to its figures, in the order added. */
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/**
	 * Each entry is a list of info names joined by the statistic delimiter; count reads it for
	 * every transaction.
	 */
	private String[] categories;
	/**
	 * Volatile so a change made without the lock is seen by addTransaction.
	 */
	private volatile boolean active;

	/**
	 * Sets up the default category and interval groups, dropping all figures.
	 */
	public synchronized void init() {
		// Replaces the category groups and drops every interval group with its figures before
		// adding the defaults back.
		categories = IMonitoringConstants.STATISTIC_CATGROUP_DEFAULT.split(IMonitoringConstants.STATISTIC_GROUP_DELIMITER);
		groups.clear();
		for (String interval : IMonitoringConstants.STATISTIC_INTGROUP_DEFAULT.split(IMonitoringConstants.STATISTIC_GROUP_DELIMITER)) {
			addIntervalGrouping(interval);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Counts a finished transaction in every group; does nothing while inactive.
	 */
	public synchronized void addTransaction(TransactionInfo info, String objectName) {
		if (!active) {
			return;
		}
		for (Group group : groups.values()) {
			group.add(info);
		}
		LogHandler.log("PERF", LogLevel.TRACE, objectName + ": " + info.getInterfaceName() + "." + info.getMethodName()
				+ " " + info.getCompletionType() + " after " + info.getDuration() + " ms");
	}

	/**
	 * Drops the transactions that have left their interval and recounts those groups.
	 */
	public synchronized void cleanStatistics() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Group> entry : groups.entrySet()) {
			Group group = entry.getValue();
			if (group.kept == null) {
				continue;
			}
			// For interval "60" with 1000 ms per second and now at 100000, transactions that ended
			// before 40000 are dropped.
			long oldest = now - Long.parseLong(entry.getKey()) * ArtesSettings.getMillisPerSecond();
			boolean dropped = false;
			for (Iterator<TransactionInfo> it = group.kept.iterator(); it.hasNext();) {
				if (it.next().getEndTime() < oldest) {
					it.remove();
					dropped = true;
				}
			}
			// Figures are rebuilt from the kept transactions rather than reduced, since min and
			// max cannot be undone by subtraction.
			if (dropped) {
				group.figures.clear();
				for (TransactionInfo info : group.kept) {
					group.count(info);
				}
			}
		}
	}

	/**
	 * @param interval "*" or a number of seconds
	 */
	public synchronized void addIntervalGrouping(String interval) {
		boolean sinceStart = "*".equals(interval);
		if (!sinceStart) {
			// throws NumberFormatException for an interval that is no number
			Long.parseLong(interval);
		}
		// Adding an interval that already exists keeps its figures. A new group starts empty and
		// counts only transactions added after it.
		if (!groups.containsKey(interval)) {
			groups.put(interval, new Group(!sinceStart));
		}
	}

	public synchronized void removeIntervalGrouping(String interval) {
		groups.remove(interval);
	}

	public synchronized boolean containsIntervalGrouping(String interval) {
		return groups.containsKey(interval);
	}

	public synchronized TabularData getStatistics() throws OpenDataException {
		TabularDataSupport table = new TabularDataSupport(TABLE);
		for (Map.Entry<String, Group> entry : groups.entrySet()) {
			for (Figures f : entry.getValue().figures.values()) {
				// The average is total divided by calls; calls is at least 1 because a Figures is
				// only created just before its first add.
				table.put(new CompositeDataSupport(ROW, ITEMS, new Object[] { entry.getKey(), f.category, f.key, f.calls,
						f.exceptions, f.min, f.total / f.calls, f.max, f.sent, f.received }));
			}
		}
		return table;
	}

	private static String info(TransactionInfo info, String name) {
		if ("direction".equals(name)) {
			return String.valueOf(info.getDirection());
		} else if ("interface".equals(name)) {
			return info.getInterfaceName();
		} else if ("method".equals(name)) {
			return info.getMethodName();
		}
		// An unknown name in a category group throws here, out of addTransaction or
		// cleanStatistics.
		throw new IllegalArgumentException("Unknown statistic info name: " + name);
	}

	/** The figures of one interval group, keyed by category and key. */
	private class Group {
		/** Transactions still inside a finite interval; null for "*". */
		private final List<TransactionInfo> kept;
		private final Map<String, Figures> figures = new TreeMap<String, Figures>();

		private Group(boolean finite) {
			// Only finite intervals keep transactions, since only they are ever pruned.
			kept = finite ? new ArrayList<TransactionInfo>() : null;
		}

		private void add(TransactionInfo info) {
			if (kept != null) {
				kept.add(info);
			}
			count(info);
		}

		private void count(TransactionInfo info) {
			for (String category : categories) {
				// The delimiter is quoted so it splits literally even if it is a regex
				// metacharacter.
				String[] names = category.split(Pattern.quote(NAME_DELIMITER));
				// For the names interface and method, a call of echo on EchoService gets the key
				// EchoService, the delimiter, then echo; a null value becomes the text null.
				StringBuilder key = new StringBuilder(String.valueOf(info(info, names[0])));
				for (int i = 1; i < names.length; i++) {
					key.append(NAME_DELIMITER).append(info(info, names[i]));
				}
				// The newline separates category and key so different categories with the same key
				// text get separate figures.
				String id = category + '\n' + key;
				Figures f = figures.get(id);
				if (f == null) {
					f = new Figures(category, key.toString());
					figures.put(id, f);
				}
				f.add(info);
			}
		}
	}

	/** Figures of the calls of one category key. */
	private static class Figures {
		private final String category;
		private final String key;
		private long calls;
		private long exceptions;
		/**
		 * Starting at Double.MAX_VALUE makes the first duration the minimum; with durations 10 and
		 * 30, min is 10, max 30 and the average 20.
		 */
		private double min = Double.MAX_VALUE;
		private double max;
		private double total;
		private long sent;
		private long received;

		private Figures(String category, String key) {
			this.category = category;
			this.key = key;
		}

		private void add(TransactionInfo info) {
			calls++;
			// Every call counts in calls, and only EXCEPTION completions also count in exceptions.
			if (info.getCompletionType() == CompletionType.EXCEPTION) {
				exceptions++;
			}
			min = Math.min(min, info.getDuration());
			max = Math.max(max, info.getDuration());
			total += info.getDuration();
			sent += info.getSentBytes();
			received += info.getReceivedBytes();
		}
	}
}
