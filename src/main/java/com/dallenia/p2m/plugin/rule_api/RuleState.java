package com.dallenia.p2m.plugin.rule_api;

public enum RuleState {
	
	RULE_DISABLED,		// If disabled, the rule has to be 
						// enabled with the enableRule method.
	
	RULE_DEACTIVATED, 	// If deactivated, the conditions are false
						// and the contained actions could be
						// performed on falling edge.
		
	RULE_ACTIVATED		// If activated, the conditions are true
						// and the contained actions could be
						// performed on raising edge.
}
