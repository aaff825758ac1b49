package com.ixronix.surefirealarmlib;

import android.content.SharedPreferences;

/**
 * One group of named settings (an alarm, a scale or the general group). Each pair is stored as
 * text under "groupName.pairName"; a choice pair stores the text of its choice. A value is read
 * from storage the first time it is asked for, and kept in memory from then on, so values staged
 * with setPairNoCommit are seen at once.
 */
public abstract class SettingsGroup {
	SharedPreferences systemSettings;
	SharedPreferences.Editor editor;
	String groupName;
	int numPairs;
	SettingsPair[] settingsPair;

	static class SettingsPair
		{
		String name;
		String value;
		String[] choices;
		Integer[] blackIcons;
		Integer[] whiteIcons;
		boolean loaded = false;

		SettingsPair(String name, String defaultValue)
			{
			this.name = name;
			this.value = defaultValue;
			}

		SettingsPair(String name, String[] choices, int defaultIndex)
			{
			this(name, choices[defaultIndex]);
			this.choices = choices;
			}

		SettingsPair(String name, String[] choices, int defaultIndex, Integer[] blackIcons, Integer[] whiteIcons)
			{
			this(name, choices, defaultIndex);
			this.blackIcons = blackIcons;
			this.whiteIcons = whiteIcons;
			}
		}

	/**
	 * Finds a pair by name and loads its stored value on first use. Values are interned, so the
	 * callers' == comparisons against the choice texts and "" hold after a restart too.
	 */
	synchronized SettingsPair getPair(String name)
		{
		for (SettingsPair pair : settingsPair)
			{
			if (pair.name.equals(name))
				{
				if (!pair.loaded)
					{
					pair.value = systemSettings.getString(groupName + "." + pair.name, pair.value).intern();
					pair.loaded = true;
					}
				return pair;
				}
			}
		throw new IllegalArgumentException(groupName + " has no setting " + name);
		}

	public String getPairValue(String name)
		{
		return getPair(name).value;
		}

	public String getPairValue(int i)
		{
		return getPair(settingsPair[i].name).value;
		}

	public String getPairName(int i)
		{
		return settingsPair[i].name;
		}

	public int getNumPairs()
		{
		return numPairs;
		}

	public int getPairIndex(String name)
		{
		SettingsPair pair = getPair(name);
		return java.util.Arrays.asList(pair.choices).indexOf(pair.value);
		}

	public int getPairNumSettings(String name)
		{
		return getPair(name).choices.length;
		}

	public int getPairIcon(String name, boolean black)
		{
		return getPairIcon(name, getPairIndex(name), black);
		}

	public int getPairIcon(String name, int i, boolean black)
		{
		SettingsPair pair = getPair(name);
		return (black ? pair.blackIcons : pair.whiteIcons)[i];
		}

	public synchronized void setPairNoCommit(String name, String value)
		{
		SettingsPair pair = getPair(name);
		pair.value = value.intern();
		editor.putString(groupName + "." + name, pair.value);
		}

	public synchronized void setPair(String name, String value)
		{
		setPairNoCommit(name, value);
		commit();
		}

	public void commit()
		{
		editor.commit();
		}

	/**
	 * true: stores every pair's value as it is in memory (after setDefaultSettings, the defaults)
	 * and commits. false: forgets the values in memory, so each is read from storage again.
	 */
	public synchronized void readAllFromSystem(boolean storeCurrent)
		{
		for (SettingsPair pair : settingsPair)
			{
			pair.loaded = storeCurrent;
			if (storeCurrent) editor.putString(groupName + "." + pair.name, pair.value);
			}
		if (storeCurrent) commit();
		}
}
