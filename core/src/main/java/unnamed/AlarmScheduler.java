/*
 * Runs Sampler callbacks at wall-clock times through the Android AlarmManager, keeping one system
 * alarm armed at a time for the earliest pending entry. Entries wait in a priority queue ordered
 * by the "fire_time" extra of their intent. scheduleFrom and scheduleAfter add entries, and
 * scheduleNext arms the head. The registered AlarmReceiver then polls the head when its broadcast
 * arrives, runs the callback, re-queues repeating entries with a new fire time and arms the next
 * one. Queue access from callers and from the receiver is synchronized on the scheduler instance.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welvotia.core.VALog;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class AlarmScheduler extends SchedulerBase {

	private AlarmManager alarmManager;
	private AlarmReceiver receiver;
	private Context context;
	private PriorityQueue<AlarmEntry> alarmQueue;

	/**
	 * Queue entry that binds a container id to the callback and to the intent carrying its
	 * "fire_time" and "interval" extras; the receiver swaps in a new intent after each firing.
	 */
	protected class AlarmEntry {
		public AlarmEntry(int alarmId, Intent intent, Sampler callback) {
			this.alarmId = alarmId;
			this.intent = intent;
			this.callback = callback;
		}

		/**
		 * An interval of -1 marks a one-shot entry; any other value repeats, including 0 or a
		 * missing extra (read as 0).
		 */
		public boolean repeats() {
			return intent.getIntExtra("interval", 0) != -1;
		}

		public int alarmId;
		public Intent intent;
		public Sampler callback;
		
		/**
		 * Equality by alarmId alone is what lets alarmQueue.remove in removeAlarm find and drop
		 * the entry.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof AlarmEntry) {
				return alarmId == ((AlarmEntry) o).alarmId;
			}
			return super.equals(o);
		}
	}

	public class AlarmReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Locks the same monitor as the synchronized scheduler methods, so broadcast handling
			// and caller changes to the queue never interleave.
			synchronized (AlarmScheduler.this) {
				int alarmId = intent.getIntExtra("alarm_id", -1);
				// The earliest entry is removed even when its ID differs from the broadcast. A
				// mismatched entry keeps its old intent and is re-queued, so it still fires.
				AlarmEntry firedAlarm = alarmQueue.poll();
				if (firedAlarm != null) {
					if (firedAlarm.alarmId != alarmId) {
						VALog.warn("Container id " + firedAlarm.alarmId
								+ " does not match with alarm id " + alarmId);
					} else {
						// With a handler the callback is posted as a message; without one it is
						// sampled directly on the receiver's thread while the lock is held.
						Sampler callback = firedAlarm.callback;
						if (handler != null) {
							handler.dispatch(handler.obtainMessage(Integer.MIN_VALUE, callback));
						} else {
							callback.sample();
						}
						// The next fire time counts from now, not from the planned time: interval
						// 60000 handled at T gives T + 60000, so any lateness carries over.
						intent.putExtra(
								"fire_time",
								System.currentTimeMillis()
										+ intent.getIntExtra("interval", 0));
						firedAlarm.intent = intent;
					}
					if (firedAlarm.alarmId != alarmId || firedAlarm.repeats()) {
						// The entry is added back to the queue so it is re-sorted by its fire
						// time.
						alarmQueue.add(firedAlarm);
					}
					scheduleNext();
				}
			}
		}
	}

	/**
	 * Orders by ascending "fire_time"; an entry without the extra reads as 0 and sorts first.
	 */
	class FireTimeComparator implements Comparator<AlarmEntry> {
		private FireTimeComparator() {
		}

		public int compare(AlarmEntry o1, AlarmEntry o2) {
			return compareFireTime(o1, o2);
		}

		public int compareFireTime(AlarmEntry d1, AlarmEntry d2) {
			long a = d1.intent.getLongExtra("fire_time", 0L);
			long b = d2.intent.getLongExtra("fire_time", 0L);
			if (a < b)
				return -1;
			return a <= b ? 0 : 1;
		}
	}

	public AlarmScheduler(int id, Context context) {
		this(id, null, context);
	}

	public AlarmScheduler(int id, SamplingHandler parent,
			Context context) {
		super(id, parent);
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		this.context = context;
		alarmQueue = new PriorityQueue<>(5, new FireTimeComparator());
		receiver = new AlarmReceiver();
		// The action includes schedulerId, so each scheduler receives only the broadcasts built
		// from its own intents.
		this.context.registerReceiver(receiver, new IntentFilter(
				"com.welvotia.alarm" + schedulerId));
	}

	/**
	 * Stops receiving the alarms' broadcasts; the scheduler is not used after this.
	 */
	public void close() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Uses the most exact API the device has: API 23+ also fires while the device is idle, API 19+
	 * fires exactly, older versions use plain set.
	 */
	private void setAlarm(int type, long triggerAtTime,
			PendingIntent operation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(type, triggerAtTime,
					operation);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(type, triggerAtTime, operation);
		else
			alarmManager.set(type, triggerAtTime, operation);
	}

	/**
	 * Request code 0, the shared action and FLAG_CANCEL_CURRENT make this replace whatever
	 * broadcast was armed before, so only the queue head is ever pending; an empty queue arms
	 * nothing.
	 */
	private synchronized void scheduleNext() {
		AlarmEntry nextAlarm = alarmQueue.peek();
		if (nextAlarm != null) {
			Intent intent = nextAlarm.intent;
			if (intent == null) {
				VALog.warn("Scheduling next alarm, but no intent set???");
			} else {
				PendingIntent alarmIntent = PendingIntent.getBroadcast(
						context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				long fireTime = intent.getLongExtra("fire_time", 0L);
				if (fireTime == 0L)
					throw new RuntimeException(
							"Trying to schedule alarm with no time set");
				// The fire time is wall-clock milliseconds.
				setAlarm(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent);
			}
		}
	}

	public synchronized void scheduleFrom(int id, Sampler callback,
			int interval, int delay, long from) {
		// Removing first means reusing an id replaces the earlier entry (resetting its callback)
		// instead of queueing a duplicate.
		removeAlarm(id);
		Intent stopIntent = new Intent("com.welvotia.alarm" + schedulerId);
		// Extras don't count when pending intents are matched, so this matches the alarm armed by
		// scheduleNext and cancels it before the head may change.
		PendingIntent currentIntent = PendingIntent.getBroadcast(context, 0,
				stopIntent, PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(currentIntent);
		int containerId = toContainerId(id);
		Intent intent = new Intent("com.welvotia.alarm" + schedulerId);
		intent.putExtra("alarm_id", containerId);
		// delay + from is a long, so it is stored as a long extra that getLongExtra finds; for
		// example, delay 5000 from T fires at T + 5000.
		intent.putExtra("fire_time", delay + from);
		intent.putExtra("interval", interval);
		alarmQueue.add(new AlarmEntry(containerId, intent, callback));
		scheduleNext();
	}

	public synchronized void scheduleAfter(int id, Sampler callback,
			int interval, int delay) {
		scheduleFrom(id, callback, interval, delay, System.currentTimeMillis());
	}

	public synchronized void cancel(int id) {
		// A result of 0 means the removed entry was the head, since index 0 of a PriorityQueue's
		// iteration is its peek element; the armed alarm is cancelled and the new head armed. A
		// non-head removal or no match (result equals size) leaves the armed alarm alone.
		if (removeAlarm(id) == 0 && alarmQueue.size() > 0) {
			Intent stopIntent = new Intent("com.welvotia.alarm" + schedulerId);
			PendingIntent currentIntent = PendingIntent.getBroadcast(context, 0,
					stopIntent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(currentIntent);
			scheduleNext();
		} else if (alarmQueue.size() == 0) {
			Intent stopIntent = new Intent("com.welvotia.alarm" + schedulerId);
			PendingIntent currentIntent = PendingIntent.getBroadcast(context, 0,
					stopIntent, PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(currentIntent);
		}
	}

	/**
	 * Returns the iteration index of the entry with the matching container id, or the number of
	 * entries when none matches; callback.reset runs only when an entry is actually removed.
	 */
	private synchronized int removeAlarm(int id) {
		int firingAlarmId = toContainerId(id);
		int i = 0;
		for (Iterator<AlarmEntry> it = alarmQueue.iterator(); it.hasNext(); ++i) {
			AlarmEntry o = it.next();
			if (o.alarmId == firingAlarmId) {
				if (alarmQueue.remove(o))
					o.callback.reset();
				return i;
			}
		}

		return i;
	}

}
