package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsEnumerator;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.Schedule.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Manages one or more schedules and their rules.
 */
public class Scheduler {
	
	private Hashtable<String, Schedule> schedules;
	private Hashtable<String, Rule> rules;
	private GmsRtViewAppManager appManager;
	
	private SchedFuncListenerNode scheduleTableListener;
	private SchedFuncListenerNode ruleTableListener;

	public static final String SCHEDULE_TABLE_FUNCTION_NAME = "RtvScheduleTable";
	public static final String RULE_TABLE_FUNCTION_NAME = "RtvScheduleRuleTable";

	/**
	 * Create an instance of the Scheduler.
	 * @param mgr the instance of the appMgr.
	 */
	Scheduler(GmsRtViewAppManager mgr) {
		schedules = new Hashtable<String, Schedule>();
		rules = new Hashtable<String, Rule>();
		appManager = mgr;
		
		// TabularDataFunctionListener Nodes
		// These are used to execute the functions
		scheduleTableListener = new SchedFuncListenerNode(SCHEDULE_TABLE_FUNCTION_NAME);		
		ruleTableListener = new SchedFuncListenerNode(RULE_TABLE_FUNCTION_NAME);
	}
	
	/**
	 * Get a <code>Schedule</code> by name.
	 * @param scheduleName the name of the <code>Schedule</code>.
	 * @return the <code>Schedule</code>. 
	 */
	public Schedule getSchedule(String scheduleName) {
		return schedules.get(scheduleName);
	}
	
	/**
	 * Get a <code>Rule</code> by name. 
	 * @param ruleName the name of the <code>Rule</code>.
	 * @return a <code>Rule</code>
	 */
	public Rule getRule(String ruleName) {
		return rules.get(ruleName);
	}	
	
	/**
	 * Add or update a <code>Schedule</code> using the rule string provided.
	 * @param name the name of the <code>Schedule</code>.
	 * @param rule the text of the rules for the <code>Schedule</code>.
	 * @param description the description associated with the <code>Schedule</code>.
	 * @return the instance of the <code>Schedule</code>.
	 */
	public Schedule addSchedule(String name, String rule, String description) {
		if(name == null || name.length() == 0) return null;
		Schedule schedule = new Schedule(name, rule, rules );	// associate same rules as global rules
		schedule.description = description;
		Schedule oldSchedule = schedules.get(name);
		if(oldSchedule == null) {
			schedules.put(name, schedule);
			modCounter++;
		} else {
			if(oldSchedule.setRules(rule))
				modCounter++;
			schedule = oldSchedule;
		}
		if(description != null)
			schedule.description = description;
		return schedule;
	}
	
	/**
	 * Remove a <code>Schedule</code> by name.
	 * @param name the name of the schedule to remove.
	 */
	public void removeSchedule(String name) {
		schedules.remove(name);
	}
	
	/**
	 * Add one or more schedules from a <code>GmsTabularData</code> object.
	 * The <code>GmsTabularData</code> object can contain 1 or more rules.
	 * @param schedulesGmsTabularData schedules data
	 */
	public void addSchedules(GmsTabularData schedulesGmsTabularData) {
		if(Schedule.updateScheduleTable(schedulesGmsTabularData, schedules, rules) > 0)
			modCounter++;
	}
	
	/**
	 * Get list of schedule names.
	 * @return List of schedule names.
	 */
	public List<String> getScheduleNames() {
		List<String> nameList = new ArrayList<String>(schedules.size());
		GmsEnumerator<String> enu = new GmsEnumerator<String>(schedules.keys());
		while(enu.hasMoreElements())
			nameList.add(enu.nextElement());
		Collections.sort(nameList);
		return nameList;
	}

	/**
	 * Add one or more global schedule rules from the GmsTabularData object provided.
	 * @see Scheduler
	 * @param rulesGmsTabularData rule data.
	 */
	public void addRules(GmsTabularData rulesGmsTabularData) {
		if(Schedule.updateRuleTable(rulesGmsTabularData, rules) > 0)
			modCounter++;
	}	
	
	/**
	 * Add a global schedule rule.
	 * @param rule the rule instance to add.
	 */
	public void addRule(Rule rule) {
		if(rule != null && rule.name != null && rule.name.length() > 0) {
			Rule oldRule = rules.get(rule.name);
			if(!rule.equals(oldRule)) {
				rules.put(rule.name, rule);
				modCounter++;
			}
		}
	}
	
	// incremented whenever schedules or rules change
	private volatile int modCounter;
	
	/**
	 * Get a counter that changes when schedules change. Uses the modCounter.
	 * @return counter that changes when schedules change.
	 */
	public int getModCounter() {
		return modCounter;
	}

	// guards evaluation of the active rule
	Object lock = new Object();
	
	/**
	 * Get the active rule from the schedule provided.
	 * @param scheduleName name of the schedule containing a list of rules.
	 * @param now time in ms used to determine active rule.
	 * @return the Rule or null if no rules are included in the schedule.
	 */
	public Rule getActiveRule(String scheduleName, long now) {
		if(scheduleName == null) return null;
		Schedule schedule = schedules.get(scheduleName);
		if(schedule == null) return null;
		// determine rule according to time and if it changed
		synchronized(lock) {
			return schedule.getActiveRule(now, modCounter);
		}
	}
	
	// The SchedFuncListenerNode listens for schedule table updates
	private class SchedFuncListenerNode extends FuncListenerNode {		
		private GmsTabularData lastData;
		private SchedFuncListenerNode(String name) {
			super(name);
		}
		
		/**
		 * Called when a function result is received.
		 * @param f referenced function.
		 */
		@Override
		public void applyResult(Object f) {
			if( !(f instanceof GmsTabularData)) return;
			GmsTabularData results = (GmsTabularData)f;
			if(results.equals(lastData)) return;	// no change
			lastData = results;
			if(SCHEDULE_TABLE_FUNCTION_NAME.equals(funcName))
				addSchedules(results);
			else if(RULE_TABLE_FUNCTION_NAME.equals(funcName))
				addRules(results);
		}
	}

}
