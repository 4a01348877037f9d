package com.syvorio.mahjong;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * A {@code TaskScheduler} determines whether a given {@link Task} (identified numerically) is due,
 * as determined by current-time, and the last-recorded execution of that task.
 * This check is applied on request, or using the {@link Handler} 
 * instance to deliver messages to itself, every 1 or 5 minutes.
 * After the Task is due for <i>count</i> times, it will be automatically dismissed.
 * All tasks, regardless of their state, can be dismissed via {@link #cancelTask(int)}. 
 */
public final class TaskScheduler implements Handler.Callback
{
	/** A {@link Task} has an schedule of execution times (recurring or once-off), determined by ID */
	public static final class Task implements Comparable 
	{
		/**
		 * Static accessors used by TaskScheduler to read task state.
		 */
		static long getNextRunTime( final Task task )
		{  return task.nextRunTime; }
	  static boolean isCancelled( final Task task )
		{  return task.cancelled; }  
		static boolean isDueFor( final Task task, final long time, final int filter )
		{ return task.matches(time,filter); }
		static int getTaskId( final Task task )
		{ return task.id; }
		static long getInterval( final Task task )
		{ return task.interval; }
		/** Past dates can be used as the 'next-run-time' to have a Task execute 
		 * immediately ASAP */
		private final long interval;	// milliseconds, or a negative code for calendar years/months/weeks
		private long nextRunTime;
		private final int id;
		private final int type;
		private final Bundle extras;
		private boolean cancelled = false;
		/** enables arithmetic calculations for intervals (month/year)
		 * without having to create new Calendar instances */
		private final static Calendar calendar = Calendar.getInstance();
		
		Task( final int id, final long nextRunTime, final long interval, final int type, final Bundle extras )
		{
			this.id = id;
			this.nextRunTime = nextRunTime;
			this.interval = interval;
			this.type = type;
			this.extras = extras;
		}
		private boolean matches( final long time, final int filter )
		{ 
			// Due once time reaches nextRunTime. A task type of -1 matches every filter, and a
			// filter of -1 matches every type.
			return ( time >= nextRunTime 
				&& ( -1 == type 
					|| -1 == filter	// an unfiltered check matches any type
					|| type == filter ) )
				? true : false;		
		}
		public static String countKey( final int arg )
		{ return "cnt" + arg; }
		public static String taskKey( final int arg )
		{ return "tsk" + arg; }
		@Override
		public int compareTo( final Object arg0 )
		{ return compareByTime((Task)arg0); }
		public int compareByTime( final Task task )
		{ return Long.compare( this.nextRunTime, task.nextRunTime ); }
		///////////////////////////////////////////////////////////////////////////////////////////
		public String getCountKey()
		{ return countKey(id); }
		public int getId()
		{ return id; }
		public String getTaskKey()
		{ return taskKey(id); }
		public Bundle getExtras()
		{ return extras; }
		/** Has the effect of prohibiting any further recurrence invocations on this instance */
		public void cancel()
		{ cancelled = true; }
		/** Determines the next run-time for the task */
		public void reschedule( long time )
		{
			// Fixed intervals count from the given check time. Calendar codes count from the
			// previous nextRunTime, or from the check time for a task that was due ASAP (0).
			if (interval >= 0)
				nextRunTime = time  + interval;
			else {	// week/month/year addition
				calendar.setTimeInMillis( nextRunTime != 0 ? nextRunTime : time );
				if (-2L == interval)
					calendar.add(Calendar.YEAR,1);
				else if (-3L == interval)
					calendar.add(Calendar.MONTH,1);
				else if (-4L == interval)
					calendar.add(Calendar.DAY_OF_MONTH,7);
				nextRunTime = calendar.getTimeInMillis();
			}
		}
		
	}
	/** Identifies the scheduled {@link Task} to the caller */
	public interface TaskListener 
	{
		boolean onTaskDue( Task task );
	}
	/** Common intervals, in milliseconds */ 
	public static final long EIGHTEEN_HOURS = 18L*3600000L, ONE_DAY = 3600000L*24L, ONE_WEEK = ONE_DAY*7L;

	private Handler handler = null;
	private SharedPreferences prefs;
	private TaskListener listener;
	private final ArrayList tasks = new ArrayList();
	private boolean started = false, paused = false;
	

	/**
	 * @param activity provides access to settings storage
	 * @param host the object which implements the Tasks to be executed
	 * @param autoRepeat whether to handle messages for 'next-run' checks in host's looper
	 */
	public TaskScheduler(final Activity activity, final Object host, final boolean autoRepeat)
	{
		// host must implement TaskListener, or this cast throws.
		listener = (TaskListener) host;
		if (autoRepeat) handler = new Handler(this);
		// One preferences file per host class: a host named Foo uses "Foo.cron".
		prefs = activity.getSharedPreferences( host.getClass().getSimpleName()+".cron", 0 );
	}
	/** Enables an existing {@link Task} to be located by ID */
	private Task findTask( final int id )
	{
		for (int i=0; i< tasks.size(); i++)
		{	final Task task = (Task)tasks.get(i);
			if (Task.getTaskId(task) == id) return task;
		}
		return null;	// no task with the given id	
	}
	/** remove all cancelled tasks */
	private void removeDone()
	{
		// Walks backwards so each removal does not shift entries not yet visited.
		for ( int i = tasks.size(); i > 0; )
			if ( Task.isCancelled( (Task)tasks.get(--i) ) )
				tasks.remove( i );
	}
	/** Only if using a {@link Handler}: schedules the next check in 1 minute */
	private void scheduleCheck()
	{
		if (handler != null) {
			// Clears any pending check so only one message 1 is queued.
			handler.removeMessages( 1 );
			handler.sendEmptyMessageDelayed( 1, 60000 );
		}
	}
	/** Run any overdue Task. No start-offset applies to the intervals of Tasks */
	public boolean runAnyDue()
	{ return runDueFiltered(-1); }
	
	/** Run any overdue Task of the given 'filter' type.
	 * Determines which of the previously-scheduled {@link Task}s is overdue, 
	 * and notifies the {@link TaskListener} handler - that there is a Task with
	 * the given id due for execution.
	 * All Task intervals are offset from the time-of this check. */
	public boolean runDueFiltered( int filter )
	{
		boolean result = false;
		final long currentTime = System.currentTimeMillis();
		removeDone();	// drop cancelled tasks
		Collections.sort(tasks);	// earliest next-run time first
		// Stops at the first task the listener accepts, so at most one task runs per call.
		for (	int i = 0;	!result && i < tasks.size(); i++ )
		{
			final Task task = (Task)tasks.get(i);
			if (! Task.isDueFor(task,currentTime,filter))
				continue;
			if (null != listener)
				result = listener.onTaskDue( task );
			if (result) {
				if (Task.getInterval(task) == -1) {	// one-shot 
					cancelTask( Task.getTaskId(task) );
				} else if (! Task.isCancelled(task))	// might have been cancelled
				{
					final String countKey = task.getCountKey();
					// When a count is stored, each run uses one up. A count of 3 is saved as 2,
					// and at 1 the task is cancelled.
					if (prefs.contains(countKey))
					{	// apply ONCE decrement count-down
						int count = prefs.getInt( task.getCountKey(), 0);
						if (--count <= 0)
							cancelTask( Task.getTaskId(task) );	 // removed *next* time
						else {
							// set/save next time, based on interval
							task.reschedule( currentTime );
							prefs.edit()
							.putLong( task.getTaskKey(), Task.getNextRunTime(task) )
							.putInt( countKey, count )
							.apply();
						}
					} else	// reschedule ONCE
					{
						task.reschedule( currentTime );
						prefs.edit().putLong( task.getTaskKey(), Task.getNextRunTime(task) )
							.apply();
					}
				}
			}
		}
		return result;
	}
	/** Schedules a {@link Task} of any type for immediate or future execution.
	 * @param taskId distinguishes separate TaskListeners  
	 * @param startDelay if less than 2 years, then treat as an interval - adjust 'now' by it;
	 * 			should be non-negative for first run
	 * @param interval interval between executions, in mSecs or a negative calendar code
	 * @return this instance
	 */
	public TaskScheduler scheduleOnce (int taskId, long startDelay, long interval)
	{ return scheduleTask( taskId, startDelay, interval, -1, null ); }
	
	/** Schedules a recurrent Task for execution according to the specification of the arguments.
	 * @param taskId distinguishes separate TaskListeners  
	 * @param startDelay if less than 2 years, then treat as an interval - adjust 'now' by it;
	 * 			should be non-negative for first run
	 * @param interval time between repeated executions, 
	 * @param type task type used for filtering (-1 matches any filter)
	 * @return this instance
	 */
	public TaskScheduler scheduleRepeating( final int taskId, final long startDelay, final long interval, final int type )
	{ return scheduleTask( taskId, startDelay, interval, type, null ); }
	/**
	 * Adds a {@link Task} to the execution list, 
	 * specifying WHEN and HOW OFTEN the Task will be run.
	 * Special start times can be used, as noted below.
	 * @param taskId identifies the {@link Task} specifically 
	 * @param startTime time-of-first-execution in mSecs, OR interval from current-time if under 2 years,  
	 * 		or -2 to execute ASAP
	 * @param interval mSecs between executions, 
	 * 		or -2 (yearly), -3 (monthly), -4 (weekly codes)  
	 * @param type task type used for filtering (-1 matches any filter) 
	 * @param extra Bundle of extras for the task
	 * @return this instance
	 */
	public TaskScheduler scheduleTask (int taskId, long startTime, long interval, int type, Bundle extra)
	{
		final long currentTime = System.currentTimeMillis();
		final String key = Task.taskKey( taskId );
		// A stored time wins over the argument, so a reschedule survives restarts. A cancelled id
		// stays at Long.MAX_VALUE.
		if (prefs.contains(key))
		{	// override given start-time
			startTime = prefs.getLong(key,0);
		} else {
			// Values under two years (63,072,000,000 ms) are delays from now. -2 becomes 0, which
			// is always due, and larger values are absolute times.
			if (startTime < 365*24*3600*1000L*2)
			{
				if (startTime == -2)
					startTime = 0;
				else
					startTime += currentTime ;
			}
			prefs.edit().putLong( key, startTime ).apply();
		}
		// non-executed (cancelled) tasks have max. time
		{
			// Tasks cancelled earlier, stored as Long.MAX_VALUE, are not added again.
			if (startTime < (Long.MAX_VALUE))
				tasks.add( new Task(taskId,startTime,interval,type,extra) );
		}
		return this;
	}
	/** Prior to discarding this instance,
	 * the caller must release all references and any memory owned by this instance,
	 * and terminate all activity by it.
	 */
	public void release()
	{ 
		tasks.clear();
		if (handler!=null)
			handler.removeCallbacksAndMessages(null);
		handler = null;
		listener = null;
		// Later calls that touch prefs need it, so the instance must not be used after this.
		prefs = null;
	}
	/**
	 * Checks whether any {@link Task} is DUE, but does NOT execute it.
	 * @return whether Tasks are due for execution
	 */
	public boolean hasDue()
	{ return isDue(-1); }
	/** Message responsible for executing {@link Task}s, when a looper is present */
	@Override
	public boolean handleMessage( final Message msg )
	{
		// Only message 1 is a scheduled check.
		if (msg.what !=	1)
			return false;
		final boolean output = runAnyDue();
		// check again in 5 mins after a task ran, else in 1 min
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed( 1, output ? 5 * 60000 : 60000 );
		return true;
	}
	/** Determines whether a {@link Task} is DUE for execution - only drops cancelled tasks */
	public boolean isDue(final int type)
	{
		boolean result = false;
		final long currentTime = System.currentTimeMillis();
		// Only reports. Nothing is rescheduled and the listener is not called.
		removeDone();
		int i=0;
		for (	; i<tasks.size(); i++ )
		{
			final Task task = (Task)tasks.get(i);
			if ( Task.isDueFor(task,currentTime,type) )
				break;    
		}
		// a due task was found
		if (i < tasks.size()) result = true;
		return result;
	}
	/** stops the periodic checks */
	public void onResume()
	{
		paused = false;
		if (null != handler)
			handler.removeMessages(1);
	}
	/** starts the periodic checks, once started */
	public void onPause()
	{
		paused = true;
		if (started)
			scheduleCheck();
	}
	/** marks the scheduler started, and starts the periodic checks if already flagged */
	public void onStart()
	{
		started = true;
		if (paused)
			scheduleCheck();
	}
	/** prevents future executions of the identified {@link Task} */
	public void cancelTask( final int taskId )
	{
		final Task task = findTask( taskId );
		if (null != task)
			task.cancel();
		// also update prefs, in case task-remains (e.g. shutdown) 
		prefs.edit().putLong( Task.taskKey(taskId), Long.MAX_VALUE ).apply();
	}
	
}
