package com.ixronix.surefirealarmlib;

/**
 * Counts how often each timer, runnable and callback has run, for the debug CPU timing readout.
 * One constant per call site, named after the calling class (IA = IntroActivity, AS =
 * AlarmService and so on).
 */
public enum TimerLog {
	AA_CB, AO_CB, AAH_U, AAH_UV, AAH_OSC, ALA_EO, ALA_SR, ALA_PR, ALA_TR, ALA_QA, ALA_ONR, AP_ST,
	AS_OT, AS_OR, AS_FT, AS_FR, AS_NA2, AS_SV, AS_BA, AS_OT2, AS_OR2, AS_FT2, AS_FR2, AS_SV2, AS_ST,
	CA_SS, CA_YL, CA_IP, CA_TA, CA_TA2, CA_LV, CA_RA, CA_PR, CA_PR2, CA_PR3, CA_PR4, CA_PS, CA_PS2,
	IA_EO, IA_DD, IA_A, IA_D, IA_E, LS_FP, LS_R, S_UV, S_UV2, S_R, S_R2, S_R3;

	private static final int[] counts = new int[values().length];

	public static synchronized void add(TimerLog id)
		{
		counts[id.ordinal()]++;
		}

	public static synchronized String get()
		{
		StringBuilder s = new StringBuilder();
		for (TimerLog id : values()) s.append(id.name()).append(": ").append(counts[id.ordinal()]).append("\n");
		return s.toString();
		}

	public static synchronized void reset()
		{
		java.util.Arrays.fill(counts, 0);
		}
}
