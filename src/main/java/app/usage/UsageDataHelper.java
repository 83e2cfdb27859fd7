/*
 * Forwards usage calls from an Activity to the agent its Application supplies, so screens need no
 * agent reference. Each call looks up the provider again. If the Application doesn't implement
 * UsageDataAgentProvider, the call does nothing.
 */
package app.usage;

import android.app.Activity;
import android.app.Application;

public class UsageDataHelper {
    /**
     * Returns null when the Application isn't a provider; every caller then skips the call.
     */
    private static UsageDataAgentProvider findProvider(Activity activity) {
        // The Application Object is a singleton
        Application application = activity.getApplication();
        UsageDataAgentProvider udap = null;

        if (application instanceof UsageDataAgentProvider) {
            udap = (UsageDataAgentProvider) application;
        }
        return udap;
    }

    public static void incTimesCounter(Activity activity, int counterIdx) {
        UsageDataAgentProvider udap = findProvider(activity);
        if (udap != null) {
            UsageDataAgent uda = udap.getUsageSessionDataAgent();
            uda.incTimesCounter(counterIdx);
        }
    }
    public static void accPeriodCounter(Activity activity, int counterIdx, int period) {
        UsageDataAgentProvider udap = findProvider(activity);
        if (udap != null) {
            UsageDataAgent uda = udap.getUsageSessionDataAgent();
            uda.accPeriodCounter(counterIdx, period);
        }
    }

    /**
     * A matching sessionResume within one second cancels the report this schedules.
     */
    public static void sessionPause(Activity activity) {
        UsageDataAgentProvider udap = findProvider(activity);
        if (udap != null) {
            UsageDataAgent uda = udap.getUsageSessionDataAgent();
            uda.sessionPause();
        }
    }
    public static void putInAverageCounter(Activity activity, int counterIdx, int period) {
        UsageDataAgentProvider udap = findProvider(activity);
        if (udap != null) {
            UsageDataAgent uda = udap.getUsageSessionDataAgent();
            uda.putInAverageCounter(counterIdx, period);
        }
    }

    public static void sessionResume(Activity activity) {
        UsageDataAgentProvider udap = findProvider(activity);
        if (udap != null) {
            UsageDataAgent uda = udap.getUsageSessionDataAgent();
            uda.sessionResume();
        }
    }
}
