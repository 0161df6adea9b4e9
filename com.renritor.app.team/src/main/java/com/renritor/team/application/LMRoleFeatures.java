/*
 * Maps each LM role to the set of product feature names turned off for it, and hasProductFeature
 * picks a constant by the session's role name. Every constant now has an empty set, so no role
 * disables anything.
 */
package com.renritor.team.application;

import com.renritor.lm.api.LMRole;

import java.util.Set;

public enum LMRoleFeatures {

    ADMINISTRATOR(LMRole.ADMINISTRATOR, Set.of()),
    DEVELOPER(LMRole.DEVELOPER, Set.of()),
    MANAGER(LMRole.MANAGER, Set.of()),
    EDITOR(LMRole.EDITOR, Set.of()),
    VIEWER(LMRole.VIEWER, Set.of());

    private final LMRole role;
    private final Set<String> disabledFeatures;

    LMRoleFeatures(LMRole lmRole, Set<String> disabledFeatures) {
        this.role = lmRole;
        this.disabledFeatures = disabledFeatures;
    }

    public LMRole getRole() {
        return role;
    }

    public Set<String> getDisabledFeatures() {
        return disabledFeatures;
    }
}
