/*
 * Supplies the single agent that UsageDataHelper reaches through the Application.
 */
package app.usage;

public interface UsageDataAgentProvider
{
	UsageDataAgent getUsageSessionDataAgent();
}
