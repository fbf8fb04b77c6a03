package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Schedule {
	public final String name;					//schedule name
	public String description;					//description
	private String rulesText = "";				//whitespace stripped from ends - this is what was last set, but may be invalid
	private ArrayList<String> ruleNames;		//parsed rule names, no repeats - may be unknowns
	private Map<String, Rule> rulesByName;		//all known rules. key=rule name
	private Rule[] ruleCache;					//cache of rules
	private boolean enabled = true;				//false=schedule is disabled
	public static boolean debug = false;		//when true, write some internals to stdio
	
	public Schedule(String name, String rules, Map<String, Rule> rulesByName) {
		this.name = name;
		this.rulesByName = rulesByName;
		ruleNames = new ArrayList<String>();
		setRules(rules);
	}
	
	public boolean setRules(String rules) {
		
		if (rules == null)
			rules = "";
		else
			rules = rules.trim();
		if (rules.equals(rulesText))
			return false;
		rulesText = rules;
		ArrayList<String> names = new ArrayList<String>();
		String[] sarray = rules.split(",");
		for (String rname : sarray) {
			rname = rname.trim();
			if (rname.length() > 0)
				if (names.contains(rname) == false)
					names.add(rname);
		}
		synchronized(ruleNames) {
			ruleNames = names;
		}
		
		return true;
	}
	
	public void setEnabled(boolean enabled ) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/** true when name, rules text and enabled state are equal to those of another schedule.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Schedule))
			return false;
		Schedule o = (Schedule)obj;
		if (!streq(this.name, o.name))
			return false;
		if (!streq(this.rulesText, o.rulesText))
			return false;
		if (this.enabled != o.enabled)
			return false;
		return true;
	}
	
	public int getRuleCount() {
		return ruleNames.size();
	}
	
	private Rule getRule(String name) {
		return  rulesByName == null ? null : rulesByName.get(name);
	}
	
	/** get the next scheduled time after the given reference time.
	 * 
	 * @param referenceTime the time from when the next scheduled time will be calculated
	 * @return an object with the rule and run time, or null if the schedule is disabled or no rule runs
	 */
	public RuleRunInfo getNextRunTime(long referenceTime) {
		return enabled ? getNextRunRuleInfo(referenceTime) : null;
	}
	
	/** get rules ref list from cache. This code checks only for changes in the pairwise same rules in the same order.
	 * since rules are loaded in bulk this would detect rules being added and removed to or from the
	 * rulesNames list as one rule per add/remove, but if a rule is edited at the same time one or more
	 * are added or removed and the list is the same size, there could be erroneous behavior due to the lack of checks
	 * for the existence of each rule name in the existing rule cache 
	 * 
	 * @return rules in the order of the rule names; undefined rules are null
	 */
	private Rule[] getRulesCache() {
		boolean rebuild = false;
		Rule[] ruleRefs;
		synchronized(ruleNames) {
			int len = ruleNames.size();
			ruleRefs = ruleCache;
			if (ruleRefs == null || ruleRefs.length != len) {
				rebuild=true;
			} else {
				//check for changes in rules by name - in sync with list?
				for (int i = 0; rebuild == false && i < len; i++) {
					rebuild = ruleRefs[i] != getRule(ruleNames.get(i));
				}
			}
			if (rebuild) {
				ruleRefs = new Rule[len];
				for (int i = 0; i < len; i++) {
					String name = ruleNames.get(i);
					ruleRefs[i] = getRule(name);
					if (ruleRefs[i] == null)
						System.out.println("undefined rule " + name + " in schedule " + this.name + ", " + description);
				}
				ruleCache = ruleRefs;
			}
		}
		return ruleRefs;
	}
	
	private long nextCheckTime = -10;
	private Rule activeRule = null;
	private int lastSchedulerVersion = 0;
	
	/** get rule currently active
	 * 
	 * @param testTime time to validate against. <=0 means current time.
	 * @param schedulerVersion scheduler version - if newer this indicates data has changed and
	 * the schedule should rebuild its cache.
	 * @return rule active in the time period around testTime
	 */
	Rule getActiveRule(long testTime, int schedulerVersion) {

		if (lastSchedulerVersion != schedulerVersion) {
			if (debug) System.out.println("scheduler changed, rechecking " + name);
			lastSchedulerVersion = schedulerVersion;
			nextCheckTime = -10;
		}

		if (enabled == false) {
			nextCheckTime = -10;
			activeRule = null;
			return null;
		}
		
		//early exit check
		if (nextCheckTime != -10 && (nextCheckTime <= 0 || testTime < nextCheckTime))
			return activeRule;
		if (debug)
			System.out.println("schedule <" + name + "> processing active rule: " + new Date(testTime));
		
		//slow check required
		Rule[] rules = getRulesCache();
		int rulesLen = rules.length;
		if (rulesLen == 0) {
			nextCheckTime = -10;
			activeRule = null;
			return null;
		}
		if (testTime <= 0)
			testTime = System.currentTimeMillis();
		long nextCheck = testTime;
		nextCheck = (nextCheck / 1000) *1000;		//remove millis - avoid mismatches from runs that are supposed to happen multiple times in a second

		long[] ruleStart = new long[rulesLen];			//next start times
		
		int ruleIndex = -1;							//active rule index
		long ruleRun = -1;							//active rule's current scheduled run's end time. this time is not reported externally
		for (int i = 0; i < rules.length; i++) {
			Rule rule = rules[i];
			if (rule == null) {
				ruleStart[i] = -1;
				continue;
			}
			ruleStart[i] = rule.getNextRunTime(nextCheck, false);
			long ruleEnd = rule.getRuleEndTime(ruleStart[i] + 1000);
			if (ruleEnd == nextCheck) {		//has already run in this moment!
				ruleStart[i] = rule.getNextRunTime(nextCheck + 1000, false);	//get next day run
				ruleEnd = rule.getRuleEndTime(ruleStart[i] + 1000);
			}
			if (debug)
				System.out.println("\trule <" + rule.name + "> next start: " + new Date(ruleStart[i]) + "(" + ruleStart[i] + ") next end: " + new Date(ruleEnd) + "(" + ruleEnd + ")");
			if (ruleStart[i] > nextCheck)
				continue;
			if (ruleEnd > nextCheck) {
				ruleIndex = i;
				ruleRun = ruleEnd;
			}
		}
		int startIx = 0;
		if (ruleIndex < 0) {
			//there is no current active rule, so report the time of the next start
			nextCheckTime = ruleStart[0];
			startIx = 1;
		} else {
			//there is a current rule, so report its end time
			nextCheckTime = ruleRun;
			startIx = ruleIndex + 1;
		}
		//compute next check time based on start times of inactive rules and the end time of the active rule
		for (int i = startIx; i < ruleStart.length; i++) {
			if (nextCheckTime < 0 || (ruleStart[i] > 0 && ruleStart[i] < nextCheckTime))
				nextCheckTime = ruleStart[i];
		}
		activeRule = ruleIndex < 0 ? null : rules[ruleIndex];
		if (debug) {
			System.out.println("schedule <" + name + "> activeRule: " + (activeRule != null ? activeRule.name : "null") + ", nextTimeToCheckActive: " + new Date(nextCheckTime) + "(" + nextCheckTime + ")");
			System.out.println("");
		}
		return activeRule;
	}
		
	/** Determine the next scheduled run time of any rule in this schedule.
	 * Scheduling rules assume one instance per second.
	 * @param ref the reference time after which the next scheduled run will take place
	 * @return object with rule and run time, or null if the schedule is disabled or
	 * no rule runs within a year
	 */
	public RuleRunInfo getNextRunRuleInfo(long ref) {
		
		if (enabled == false)
			return null;
		
		if (ref <= 0)
			ref = System.currentTimeMillis();
		ref = (ref / 1000) *1000;
		Rule[] rules = getRulesCache();
		final long MAX_RUN_TIME = ref + 1L * 366 * 24 * 60 * 60 * 1000;	//go a year into the future max

		while (ref < MAX_RUN_TIME) {
			long run = 0;
			Rule rule = null;
			
			/* implementation strategy: get the earliest start time of all rules.
			 * If that time falls within an exclusion rule, continue after the end of the exclusion.
			 */
			for (Rule r : rules) {
				if (r == null)
					continue;
				long next = r.getNextRunTime(ref);
				if (next >= ref && (run <= 0 || next < run)) {
					run = next;
					rule = r;
				}
			}
			if (rule == null)
				break;
	
			long skip = 0;
			for (Rule r : rules) {
				if (r == null)
					continue;
				if (r.isExcludedTime(run)) {
					skip = r.getRuleEndTime(run) + 1000;	//add back a second
					break;
				}
			}
			
			if (skip <= ref) {	//not excluded
				RuleRunInfo ri = new RuleRunInfo();
				ri.rule = rule;
				ri.runTime = run;
				return ri;
			}
			ref = skip;
		}
		return null;
	}
	
	 /** holds rule and run time together */ 
	public static class RuleRunInfo {
		public Rule rule;
	    public long runTime;
	}
	
	/** move the static schedule data from a bound data source into the GMS objects.
	 * This is just the schedule table for current data.
	 * Since the remote data is complete, this any schedules from the table are up to date after this call.
	 * Any missing schedules are left alone for now and not disabled.
	 * <br>The rule data must have been completely loaded and the rules map must reflect current data.
	 * @param table schedule table
	 * @param schedules map of current schedules by name - should be already present or empty
	 * @param rules map of rules by name
	 * @return number of changes, or -1 if the table is empty or missing columns
	 */
	public static int updateScheduleTable(GmsTabularData table, Map<String, Schedule> schedules, Map<String, Rule> rules) {
		if (table == null || table.getNumRows() == 0)
			return -1;
		int nameIx = getColIndex(table, "Name", "schedules ");;
		int rulesIx = getColIndex(table, "Rules", "schedules ");
		int descIx = table.getColumnIndex("Description");
		int enabledIx = table.getColumnIndex("Enabled");
		if (nameIx < 0 || rulesIx < 0)
			return -1;
		int changedCount = 0;
		for (int r = 0; r < table.getNumRows(); r++) {
			String scheduleName = table.getCellValue(r, nameIx);
			String rulesText = table.getCellValue(r, rulesIx);
			String descriptionText = descIx > -1 ? table.getCellValue(r, descIx) : "";
			boolean enabled = enabledIx > -1 ? table.getBooleanCellValue(r, enabledIx) : true;
			Schedule s = schedules.get(scheduleName);
			if (s==null) {
				//create Schedule object
				s = new Schedule(scheduleName, rulesText, rules);
				s.enabled = enabled;
				s.description = descriptionText;
				schedules.put(scheduleName, s);
				changedCount++;
			} else {
				if (s.setRules(rulesText))
					changedCount++;
				if (s.enabled != enabled) {
					s.enabled = enabled;
					changedCount++;
				}
				s.description = descriptionText;
			}
		}
		return changedCount;
	}
	
	/** update the rule table.
	 * 
	 * @param table
	 * @param rules map by rule name
	 * @return number of changed rules, or -1 if the table is empty or missing columns
	 */
	public static int updateRuleTable(GmsTabularData table, Map<String, Rule> rules) {
		if (table == null || table.getNumRows() == 0 || rules == null)
			return -1;
		int nameIx = getColIndex(table, "Name", "schedule rules ");
		int daysIx = getColIndex(table, "Days", "schedule rules ");
		int startIx = getColIndex(table, "Start Time", "schedule rules ");
		int endIx = getColIndex(table, "End Time", "schedule rules ");
		int intervalIx = getColIndex(table, "Interval", "schedule rules ");
		int exceptionIx = getColIndex(table, "Exception", "schedule rules ");
		int descriptionIx = table.getColumnIndex("Description");
		int timezoneIx = table.getColumnIndex("Time Zone");
		int enabledIx = table.getColumnIndex("Enabled");
		if (nameIx < 0 || daysIx < 0 || startIx < 0 || endIx < 0 || intervalIx < 0|| exceptionIx < 0)
			return -1;
		int changedCount = 0;
		int len = table.getNumRows();
		for (int r=0; r < len; r++) {
			String ruleName = table.getCellValue(r, nameIx);
			RuleProperties p = new RuleProperties();
			p.days = table.getCellValue(r, daysIx);
			p.timeOfDayStart = table.getCellValue(r, startIx);
			p.timeOfDayEnd = table.getCellValue(r, endIx);
			p.interval = table.getCellValue(r, intervalIx);
			p.timezone = timezoneIx > -1 ? table.getCellValue(r, timezoneIx) : "";
			p.isExceptionRule = table.getBooleanCellValue(r, exceptionIx);
			p.enabled = enabledIx > -1 ? table.getBooleanCellValue(r, enabledIx) : true;
			Rule rule = rules.get(ruleName);
			boolean rebuild = rule == null || rule.properties.equals(p) == false;
			if (rebuild) {
				rule = new Rule(ruleName, p);
				rules.put(ruleName, rule);
				changedCount++;
			}
			//update outliers - still in real time, but not in cached properties
			rule.ruleDescription = descriptionIx > -1 ? table.getCellValue(r, descriptionIx) : "";
		}
		
		return changedCount;
	}
	
	/** emulate GmsTabularData to get starting values, field serves as validator,
	 *  fields are packaged and decoupled from GmsTabularData and can be changed concurrently.
	 *  Rule constructor parses this input.
	 */
	public static class RuleProperties implements Cloneable {
		public String days;				//comma or semicolon separated list of days. accept day names, dates and also numbers.
		public String timeOfDayStart;	//time of day in hh:mm:ss format
		public String timeOfDayEnd;		//time of day in hh:mm:ss format
		public String interval;			//length of time between runs on valid days
		public boolean isExceptionRule;	//true=exception rule - when this rule applies, all other rules are inactive
		public String timezone;
		public boolean enabled = true;
		
		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {return null;}
		}
		
		/** rule properties are directly editable - so we cannot just compare the field
		 * references - we have to compare field values
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if ((obj instanceof RuleProperties) == false)
				return false;
			RuleProperties rhs = (RuleProperties)obj;
			if (streq(days, rhs.days) == false)
				return false;
			if (streq(timeOfDayStart, rhs.timeOfDayStart) == false)
				return false;
			if (streq(timeOfDayEnd, rhs.timeOfDayEnd) == false)
				return false;
			if (streq(interval, rhs.interval) == false)
				return false;
			if (isExceptionRule != rhs.isExceptionRule)
				return false;
			if (streq(timezone, rhs.timezone) == false)
				return false;
			if (enabled != rhs.enabled)
				return false;
			return true;
		}
	}
	
	public static class Rule {
		//properties
		public final String name;
		private final RuleProperties properties;
		
		//parsed from properties
		private int[] dayNumbers;
		private ArrayList<Calendar> specificDates;
		private TimeOfDay startTime;
		private TimeOfDay endTime;
		private int intervalSeconds;
		private boolean exclusionRule;
		private TimeZone timeZone;
		private boolean enabled = true;
		
		//set from runtime data
		String ruleDescription;
		
		private Calendar calendar = GregorianCalendar.getInstance();
		
		private static DateFormat isoMonthDateFormat;	//iso + month name
		private static DateFormat isoDateFormat;		//iso
		private static DateFormat dayMonthNameFormat;	//generic format with month name
		private static DateFormat usDateFormat;		//usa format
		private static DateFormat shortDateFormat;	//default short locale date
		private static DateFormat mediumDateFormat;	//default medium locale date
		/** user date formats are in order of insertion */
		private static ArrayList<DateFormat> userDateFormats = new ArrayList<DateFormat>();
		/** all date formats are in order of addition */
		private static ArrayList<DateFormat> allDateFormats = new ArrayList<DateFormat>();
		
		private static Map<String, Integer> dayNameLookup;
		static {
			Calendar c = GregorianCalendar.getInstance();
			dayNameLookup = c.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
			if (Locale.US.equals(Locale.getDefault()) == false)
				dayNameLookup.putAll(c.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
		}
		static {
			isoMonthDateFormat = addDateFormat("yyyy-MMM-dd", false);
			isoDateFormat = addDateFormat("yyyy-MM-dd", false);
			dayMonthNameFormat = addDateFormat("dd-MMM-yyyy", false);
			usDateFormat = addDateFormat("MM/dd/yyyy", false);
	
			shortDateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
			allDateFormats.add(shortDateFormat);
			mediumDateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM);
			allDateFormats.add(mediumDateFormat);
		}
		
		private static DateFormat addDateFormat(String format, boolean user) {
			SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
			df.applyPattern(format);
			allDateFormats.add(df);
			if (user)
				userDateFormats.add(df);
			return df;
		}
		
		/** permit third party to add optional custom date formats.
		 * These are tried before the built-in formats when parsing dates in the days list.
		 * @param format SimpleDateFormat pattern
		 */
		public static void addDateFormat(String format) {
			addDateFormat(format, true);
		}
		
		public Rule(String name, RuleProperties p) {
			this.name = name;
			if (p == null)
				p = new RuleProperties();
			this.properties = (RuleProperties)p.clone();
			
			ArrayList<Integer> days = new ArrayList<Integer>();
			String s = this.properties.days;
			Integer dayNo = null;

			if (s != null) {
				s = s.trim();
				if (s.equals("*"))
					s = "Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday";
				String delim = ",";
				if (s.contains(";"))
					delim = ";";
				String[] sarray = s.split(delim);
				dayNo = null;
				for (String s2 : sarray) {
					s2 = s2.trim();
					if (s2.length() == 0)
						continue;
					dayNo = dayNameLookup.get(s2);
					if (dayNo == null) {
						//not a day name: check for a date before checking for a day number
						long date = parseDate(s2);
						if (date > 0) {
							addSpecificDate(date);
							continue;
						}
						try { dayNo = Integer.valueOf(s2); } catch(NumberFormatException ex) {/*do nothing*/}
					}
					if (dayNo != null) {
						if (days.contains(dayNo) == false)
							days.add(dayNo);
					}
				}
				Collections.sort(days);
			}
			this.dayNumbers = new int[days.size()];
			for (int i=0; i < days.size(); i++)
				dayNumbers[i] = days.get(i);

			this.startTime = parseTimeOfDay(this.properties.timeOfDayStart);
			this.endTime = parseTimeOfDay(this.properties.timeOfDayEnd);
			this.intervalSeconds = parseTimeInterval(this.properties.interval);
			this.exclusionRule = this.properties.isExceptionRule;
			this.enabled = this.properties.enabled;
			String tz = this.properties.timezone;
			if (tz != null && tz.length() > 0) {
				TimeZone t = TimeZone.getTimeZone(tz);
				//as documented, for bad timezones always returns GMT (raw offset of 0, not daylight saving)
				if (t.getRawOffset() == 0) {
					boolean found = false;
					String[] a = TimeZone.getAvailableIDs();
					for (String id : a) {
						if (id.equals(tz)) {
							found = true;
							break;
						}
					}
					if (found == false) {
						t = null;
						System.out.println("unrecognized time zone " + tz + " in schedule rule " + name);
					}
				}
				this.timeZone = t;
				if (t != null)
					this.calendar.setTimeZone(t);
			}
			calendar.setLenient(true);
		}
	
		public RuleProperties getProperties() {
			return (RuleProperties)properties.clone();
		}
		
		/** true when name and properties are equal.
		 * Rules with equal name and properties work the same way as long as they start out the same
		 * as when they were loaded from data. */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj instanceof Rule == false)
				return false;
			Rule rhs = (Rule)obj;
			if (Schedule.streq(this.name, rhs.name) == false)
				return false;
			if (properties.equals(rhs.properties) == false)
				return false;
			return true;
		}
		
		public boolean isEnabled() {
			return this.enabled;
		}
		
		public void addSpecificDate(String s)  throws ParseException {
			addSpecificDate(GmsTabularData.dateStringToLong(s));
		}
		
		public void addSpecificDate(long time) {
			if (specificDates == null)
				specificDates = new ArrayList<Calendar>();
			
			Calendar c = GregorianCalendar.getInstance();
			c.setTimeInMillis(time);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
	
			specificDates.add(c);
			Collections.sort(specificDates);	//by ascending date
		}
		
		/** true when this rule is enabled, interval check is true
		 * and this schedule rule's start time is satisfied
		 *
		 * @param referenceTime time of the last run
		 * @param testTime time to test. if <=0 current time used instead
		 * @return true if the rule is due
		 */
		public boolean isDueNow(long referenceTime, long testTime) {
			if (isEnabled() == false)
				return false;
			
			if (testTime <= 0)
				testTime = System.currentTimeMillis();
	
			if (intervalSeconds > 0 && (testTime - referenceTime) < intervalSeconds * 1000L)
				return false;
			return isActiveAt(referenceTime, testTime);
		}
		
		/**	true when this rule check would be running if due now,
		 * ignoring interval. referenceTime is thus ignored
		 * 
		 * @param testTime reference time in millis. if <=0 current time used instead 
		 * @return true if the time of day is within start and end time and the day is scheduled
		 */
		public boolean isActiveAt(long referenceTime, long testTime) {
			if (isEnabled() == false)
				return false;
			
			if (testTime <= 0)
				testTime = System.currentTimeMillis();
	
			synchronized(calendar) {
				Calendar c = calendar;
				
				c.setTimeInMillis(testTime);
				TimeOfDay tod = new TimeOfDay(c);
				if (startTime != null && tod.compareTo(startTime) < 0)
					return false;
				if (endTime != null && tod.compareTo(endTime) > 0)
					return false;
				
				int testDayWeek = c.get(Calendar.DAY_OF_WEEK);
					
				if (isDayInSchedule(testDayWeek))
					return true;
				
				//is it active as a specific date?
				if (specificDates == null)
					return false;
				int year = c.get(Calendar.YEAR);
				long day = c.get(Calendar.DAY_OF_YEAR);
				for (Calendar d : specificDates) {
					int year2 = d.get(Calendar.YEAR);

					if (year < year2)
						return false;	//date does not run now and is future, all other dates sorted on increasing date
					
					if (year != year2)
						continue;		//schedule date is in a past year
					int day2 = d.get(Calendar.DAY_OF_YEAR);
					
					if (day == day2)
						return true;
					if (day < day2)
						return false;	//date is in the future
				}
				return false;
			}
		}
		
		/** get next time for this rule occurs
		 * 
		 * @param refTime reference time in millis. if <=0 System.currentTimeMillis() is used instead
		 * @return timestamp value in millisecs.
		 */
		public long getNextRunTime(long refTime) {
			return getNextRunTime(refTime, true);
		}
		
		/** get next time for this rule occurs
		 * 
		 * @param refTime reference time in millis. if <=0 System.currentTimeMillis() is used instead
		 * @param checkActive false skips the test for exclusion rule and ignores the interval
		 * this setting is used by getActiveRule
		 * @return timestamp value in millisecs.
		 * returns -1 if no next run possible - the rule will not run on its current timestamp or in the future
		 */
		public long getNextRunTime(long refTime, boolean checkActive) {
			if (isEnabled() == false)
				return -1;
			if (checkActive && isExclusionRule())
				return -1;
			
			long systime = System.currentTimeMillis();
			if (refTime <= 0)
				refTime = systime;
		
			//determine the next run date based on the days of the week
			long runtime = refTime;
			runtime = (runtime / 1000) * 1000;	//force to second (part second floor)
			long nextRunTime = -1;
			
			synchronized(calendar) {
				
				Calendar c = calendar;
				c.setTimeInMillis(runtime);
				TimeOfDay tod = new TimeOfDay(c);
				TimeOfDay startTime = this.startTime != null ? this.startTime : new TimeOfDay(0, 0, 0);
				TimeOfDay endTime = this.endTime != null ? this.endTime : new TimeOfDay(23, 59, 59, 999);
				if (dayNumbers.length > 0) {
					boolean getNextDay = false;				//increment day when no next day will be found here
					
					int testDayWeek = c.get(Calendar.DAY_OF_WEEK);
					
					if (isDayInSchedule(testDayWeek) == false)
						getNextDay = true;
					else if (tod.compareTo(endTime) > 0 )
						getNextDay = true;
					else if (tod.compareTo(startTime) <= 0) {
						startTime.setCalTimeOfDay(c);
						nextRunTime = c.getTimeInMillis();
					} else {
						//search within day for next interval
						long found = normalizeForStartTimeAndInterval(runtime, startTime, endTime, c, checkActive);
						if (found <= 0)
							getNextDay = true;
						else
							nextRunTime = found;;
					}
					//get next day runtime at start time
					if (getNextDay) {
						do {
							c.add(Calendar.DAY_OF_MONTH, 1);
						} while (isDayInSchedule(c.get(Calendar.DAY_OF_WEEK)) == false);
						startTime.setCalTimeOfDay(c);
						nextRunTime = c.getTimeInMillis();
					}
				}
				//is a valid date requested after today?
				if (specificDates != null) {
					c.setTimeInMillis(runtime);
					int year = c.get(Calendar.YEAR);
					long day = c.get(Calendar.DAY_OF_YEAR);

					for (Calendar d : specificDates) {
						long day2 = 0;
						int year2 = d.get(Calendar.YEAR);
						day2 = d.get(Calendar.DAY_OF_YEAR);

						if (year2 < year)
							continue; //schedule date is past
						if (year2 == year && day2 < day)
							continue; //schedule date is past
						long thisEventTime = -1;
						
						if (year2 == year && day2 == day) {
							if(tod.compareTo(endTime) > 0)
								continue;
							if (tod.compareTo(startTime) <= 0) {
								startTime.setCalTimeOfDay(c);
								thisEventTime = c.getTimeInMillis();
							} else {
								//search within day for next interval
								long ut = normalizeForStartTimeAndInterval(runtime, startTime, endTime, c, checkActive);
								if (ut > 0)
									thisEventTime = ut;
							}
						} else { //is a future date
							c.setTimeInMillis(d.getTimeInMillis());
							startTime.setCalTimeOfDay(c);
							thisEventTime = c.getTimeInMillis();
						}
						//in all cases, set this event's time to the earliest event time after reference, if it exists
						if (thisEventTime > 0 && (nextRunTime <= 0 || thisEventTime < nextRunTime))
							nextRunTime = thisEventTime;
					}
				}
			}
			return nextRunTime;
		}
		
		public boolean isDayInSchedule(int calendarDayNum) {
			for (int ix : dayNumbers) {
				if (calendarDayNum == ix)
					return true;
			}
			return false;
		}
		
		/** determine corrected scheduled run time for a rule based on start time and interval.
		 * Start time and interval are taken from the parent rule, and the calendar built for parent
		 * is re-used here.
		 * 
		 * @param ref reference time after which run must occur (same timezone and calendar date is assumed)
		 * @param start start time of rule and date
		 * @param end end time of rule and date
		 * @param c calendar to set - must be in timezone of rule run date
		 * @param checkInterval false steps by one second instead of the interval
		 * @return run time, or -1 if it falls after the end time
		 */
		private long normalizeForStartTimeAndInterval(long ref, TimeOfDay start, TimeOfDay end, Calendar c, boolean checkInterval) {
			if( c == null)
				c = GregorianCalendar.getInstance();
			
			long useInterval = intervalSeconds > 0 ? intervalSeconds * 1000L : 1000;
			if (checkInterval == false)
				useInterval = 1000;
			start.setCalTimeOfDay(c);
			long time = c.getTimeInMillis();
			//make sure runtime lies on start time + interval boundaries
			while (time < ref)
				time += useInterval;

			end.setCalTimeOfDay(c);
			if (time <= c.getTimeInMillis())
				return time;
			return -1;
		}
		
		public boolean isExclusionRule() {
			return exclusionRule;
		}
		
		public boolean isExcludedTime(long time) {
			return isEnabled() && exclusionRule && isActiveAt(0, time);
		}
		
		/** get timestamp of rule endtime in effect on the day of the given time
		 * 
		 * @param time time in millis
		 * @return timestamp in milliseconds
		 */
		public long getRuleEndTime(long time) {
			Calendar c = null;
			if (timeZone != null)
				c = GregorianCalendar.getInstance(timeZone);
			else
				c = GregorianCalendar.getInstance();
			c.setTimeInMillis(time);
			if (endTime == null) {
				//no end time means beginning of tomorrow
				c.add(Calendar.DAY_OF_MONTH, 1);
				(new TimeOfDay()).setCalTimeOfDay(c);
			} else {
				endTime.setCalTimeOfDay(c);
			}
			time = c.getTimeInMillis();
			return time;
		}
		
		/** get date in long format. can be a restricted subset of international dates.
		 *<br>Formats tried in order: user formats, yyyy-MMM-dd, yyyy-MM-dd, dd-MMM-yyyy, MM/dd/yyyy,
		 * short locale date, medium locale date.
		 * @param s date text
		 * @return time in millis, or -1 if the date cannot be parsed
		 */

		private long parseDate(String s) {
			int hyphenIx = s.indexOf('-');
			boolean isIso = hyphenIx == 4;
			int slashIx = s.indexOf('/');
			
			synchronized(isoMonthDateFormat) {	//lock the shared DateFormat objects during parse
				long time = -1;
				//first check user formats
				for (DateFormat f : userDateFormats) {
					time = parseDate(f, s);
					if (time != -1)
						return time;
				}
				
				if (isIso) {
					//check with month name, then all numeric
					time = parseDate(isoMonthDateFormat, s);
					if (time != -1)
						return time;
					time = parseDate(isoDateFormat, s);
					if (time != -1)
						return time;
				}
				if (hyphenIx > -1) {
					time = parseDate(dayMonthNameFormat, s);
					if (time != -1)
						return time;
				}
				if (slashIx > -1) {
					time = parseDate(usDateFormat, s);
					if (time != -1)
						return time;
				}
				time = parseDate(shortDateFormat, s);
				if (time != -1)
					return time;
				
				time = parseDate(mediumDateFormat, s);
				if (time != -1)
					return time;
				
				System.out.println("cannot parse date " + s + " in schedule rule " + name);
				return -1;
			}
		}
		
		private long parseDate(DateFormat df, String s) {
			//caller holds the lock on the shared formats
			df.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
			try {
				return df.parse(s).getTime();
			} catch (Exception ex) {
				return -1;
			}
		}
		
		static TimeOfDay parseTimeOfDay(String s) {
			if (s == null || s.trim().length()==0)
				return null;
		
			//	hh:mm:ss or hh.mm.ss
			
			//this only goes as far as the second. A second-smallest time span is the consequence.
			TimeOfDay tod = new TimeOfDay();
			String[] args = null;
			if (s.contains(":"))
				args = s.trim().split(":");
			else
				args = s.trim().split("\\.");
			
			try {
				if (args.length < 1)
					return tod;
				tod.hour = Integer.valueOf(args[0]);
				if (args.length < 2)
					return tod;
				tod.minute = Integer.valueOf(args[1]);
				if (args.length < 3)
					return tod;
				tod.second = Integer.valueOf(args[2]);
				return tod;
			} catch (NumberFormatException e) {
				return null;	// not a time of day: no bound, as for an empty cell
			}
		}
		
		/** parse into seconds. format is a number with optional suffix
		 * s|m|h|d|w|M|y
		 * unsuffixed value is seconds
		 *  M=month = 31d, y=year = 365d
		 * @param str
		 * @return interval in seconds, 0 if none or invalid
		 */
		
		static int parseTimeInterval(String str) {
			if (str == null)
				return 0;
			str = str.trim();
			if (str.length() == 0)
				return 0;
			char last = str.charAt(str.length() - 1);
			
			final int YEAR = 365 * 86400;
			final int WEEK= 7 * 24 * 3600;
			final int DAY = 24 * 3600;
			final int HOUR = 3600;
			final int MIN = 60;
			final int SEC = 1;
			
			int factor = 0;
			switch (last) {
			case 's': 
				factor = SEC; break;
			case 'm':
				factor = MIN; break;
			case 'h':
				factor = HOUR; break;
			case 'd':
				factor = DAY; break;
			case 'w':
				factor = WEEK; break;
			case 'M':
				factor = 31 * 86400; break;
			case 'y':
				factor = YEAR; break;
			}
			String value;
			if (factor > 0) {
				value = str.substring(0, str.length() - 1).trim();
			} else {
				factor = SEC;
				value = str;
			}
			try {
				return Integer.valueOf(value) * factor;
			} catch (NumberFormatException e) {
				try {
					return (int)(Double.valueOf(value) * factor);
				} catch (NumberFormatException e2) {
				}
			}
			return 0;
		}
	}

	static class TimeOfDay implements Comparable<TimeOfDay> {
		int hour;
		int minute;
		int second;
		int millisecond;
		
		TimeOfDay() {}
		
		TimeOfDay(int h, int m, int s) {
			setTimeOfDay(h, m, s, 0);
		}
		
		TimeOfDay(int h, int m, int s, int miliS) {
			setTimeOfDay(h, m, s, miliS);
		}
		
		TimeOfDay(Calendar c) {
			setTimeOfDay(c);
		}
		
		void setTimeOfDay(int h, int m, int s, int miliS) {
			hour = h;
			minute = m;
			second = s;
			millisecond = miliS;
		}
		
		void setTimeOfDay(Calendar c) {
			setTimeOfDay(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
		}
		
		void setCalTimeOfDay(Calendar c) {
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, second);
			c.set(Calendar.MILLISECOND, millisecond);
		}

		@Override
		public int compareTo(TimeOfDay o) {
			if (o == null)
				return 1;
			int n = hour - o.hour;
			if (n != 0)
				return n;
			n = minute - o.minute;
			if (n != 0)
				return n;
			n = second - o.second;
			if (n != 0)
				return n;
			n = millisecond - o.millisecond;
			return n;
		}
	}
	
	private static boolean streq(String s1, String s2) {
		return  s1 == s2 || (s1 != null && s1.equals(s2));
	}
	
	private static int getColIndex(GmsTabularData table, String colname, String locStr) {
		int ix = table.getColumnIndex(colname);
		if (ix < 0)
			System.out.println(locStr + " table missing column " + colname);
		return ix;
	}
	
	/** system management function - output formats
	 * 
	 */
	public static void dumpFormats() {
		StringBuilder buf = new StringBuilder();
		buf.append("--- Scheduler: Acceptable Formats ---\n");
		buf.append("\nDay of week names:\n\t");
		Calendar c = GregorianCalendar.getInstance();
		Map<String, Integer> dayNames = c.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
		//in Calendar day number order
		for (int i=1; i <= 7; i++) {
			for (Map.Entry<String, Integer> e : dayNames.entrySet()) {
				if (e.getValue() == i) {
					buf.append(e.getKey());
					if (i < 7)
						buf.append(", ");
				}
			}
		}
		if (Locale.US.equals(Locale.getDefault()) == false) {
			dayNames = c.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
			buf.append("\n\t");
			for (int i=1; i <= 7; i++) {
				for (Map.Entry<String, Integer> e : dayNames.entrySet()) {
					if (e.getValue() == i) {
						buf.append(e.getKey());
						if (i < 7)
							buf.append(", ");
					}
				}
			}
		}
		buf.append("\n\t1, 2, 3, 4, 5, 6, 7\n");		//Calendar day of week numbers
		buf.append("\nDate formats (for today):");
		Date now = new Date(System.currentTimeMillis());
		for (DateFormat df : Rule.allDateFormats) {
			String ds = df.format(now);
			buf.append("\n\t");
			buf.append(ds);
		}

		buf.append("\n\nTime Zones:\n\t");
		int count = 0;
		String[] ids = TimeZone.getAvailableIDs();
		Arrays.sort(ids);
		for(String tz : ids) {
			if (tz.length() == 3)
				continue;	//three-letter ids are not listed
			if (count++ > 0)
				buf.append(", ");
			if (count % 10 == 0)
				buf.append("\n\t");
			buf.append(tz);
		}

		buf.append("\n\n");
		System.out.println(buf);
	}
}
