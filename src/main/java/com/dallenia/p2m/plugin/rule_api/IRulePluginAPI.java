/*
 * Rule plugin contract: rule id, per-instance state query, enable and disable, and observer
 * registration.
 */
package com.dallenia.p2m.plugin.rule_api;

public interface IRulePluginAPI
{
	int getRuleId(); // should return the ObjectId e.g.
	
	RuleState getRuleState(long instance);

	void registerObserver(IRuleObserver o);

	void enableRule(long instance);

	void disableRule(long instance);
}
