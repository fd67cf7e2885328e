package com.cisco.argento.events.learning;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/** Registered in the container for learned event exclusions; nothing uses a member of it yet. */
public class LearnedEventExcludeUtils {

	public LearnedEventExcludeUtils(MTAgentTenantAPI mtAgentTenantAPI) {
	}
}
