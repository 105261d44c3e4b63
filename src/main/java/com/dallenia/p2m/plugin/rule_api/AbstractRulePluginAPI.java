/*
 * Keeps a set of rule observers and passes each rule state change to all of them, tagged with the
 * id from getRuleId.
 */
package com.dallenia.p2m.plugin.rule_api;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRulePluginAPI implements IRulePluginAPI
{
	private Set<IRuleObserver> observers;
	
	public AbstractRulePluginAPI()
	{
		observers = new HashSet<IRuleObserver>();
	}
	
	@Override
	final public void registerObserver(IRuleObserver o)
	{
		// Because this is a HashSet, registering the same observer twice has no effect.
		observers.add(o);
	}
	
	final public void ruleStateChanged(long instance, RuleState state)
	{
		int ruleId = getRuleId();
		for (IRuleObserver observer : observers)
		{
			observer.ruleStateChanged(ruleId, instance, state);
		}
	}

}
