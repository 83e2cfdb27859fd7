/*
 * Receives the agent's log text, errors and the end of each report attempt, from both the handler
 * thread and the report thread.
 */
package app.usage;

public interface UsageStatusListener {

	public void onLog(String debugMsg);
	public void onError(String errorMsg,Exception e);
	public void onReportFinished();
}
