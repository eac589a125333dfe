package com.syvevio.nimble.core.resolving;

/**
 * Comments name which event kinds use each stage. ResolutionHistory builds its failure summary
 * from BLACKLIST and ACCEPT.
 */
public enum ResolutionStage {
	START, // capability started, part started, req started
	ACCEPT,  // part
	MATCH,  // requirement or capability
	DROP_MATCH,  // requirement or capability
	REJECT,  // i.e. capability, part
	BLACKLIST, // part
	DROP_OPTIONAL,  // requirement.
	UNMATCHED, // requirement
	ON_BLACKLIST // part;
}
