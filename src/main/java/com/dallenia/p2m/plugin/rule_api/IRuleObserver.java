/*
 * Receives the rule id, instance id and new state on each rule change.
 */
package com.dallenia.p2m.plugin.rule_api;

public interface IRuleObserver {

	void ruleStateChanged(int ruleId, long instanceId, RuleState ruleState);
}
