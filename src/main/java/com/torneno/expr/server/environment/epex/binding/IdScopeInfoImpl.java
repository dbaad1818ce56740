/*
 * Holds an immutable copy of a builder's values describing where an identifier is bound, and
 * answers scope queries from them. Its main logic, getDataProtocolKey, picks one of the
 * EPExBindingsUtil key generators based on the outer actor, the runtime scope and the identifier's
 * domain. toString renders the binding for display.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

public final class IdScopeInfoImpl implements IdScopeInfo {

	private final int level;

	private final ActorDefinition actorDefinition;

	private final String runtimeScope;

	private final String outerActorUuid;

	private final Id fullyQualifiedId;

	private final boolean currentLevel;

	private final Type declaredType;

	/**
	 * Package-private, so instances come from IdScopeInfoBuilder.build(), which has already
	 * resolved a null declared type.
	 */
	IdScopeInfoImpl(IdScopeInfoBuilder builder) {
		level = builder.getLevel();
		actorDefinition = builder.getActorDefinition();
		runtimeScope = builder.getRuntimeScope();
		currentLevel = builder.isCurrentLevel();
		outerActorUuid = builder.getOuterActorUuid();
		fullyQualifiedId = builder.getFullyQualifiedId();
		declaredType = builder.getDeclaredType();
	}

	@Override
	public Id getFullyQualifiedId() {
		return fullyQualifiedId;
	}

	@Override
	public int getLevel() {
		return level;
	}

	public boolean isCurrentLevel() {
		return currentLevel;
	}

	@Override
	public boolean isNotCurrentLevel() {
		return !currentLevel;
	}

	public ActorDefinition getActorDefinition() {
		return actorDefinition;
	}

	public String getRuntimeScope() {
		return runtimeScope;
	}

    @Override
    public DataProtocolKey getDataProtocolKey() {

        if (outerActorUuid == null || outerActorUuid.equals(runtimeScope)) {
            // no distinct outer actor: key by the runtime scope alone
            return EPExBindingsUtil.generateDataProtocolKeyOuterActor(getRuntimeScope(), fullyQualifiedId);
        }

        // Reached only when a distinct outer actor exists. The task-property key also uses the
        // actor definition's uuid, so actorDefinition must be set for such ids.
        if (fullyQualifiedId.isDomain(Domain.TP)) {
            return EPExBindingsUtil.generateTaskPropertyDataProtocolKey(
                    outerActorUuid,
                    getRuntimeScope(),
                    actorDefinition.getUuid(),
                    fullyQualifiedId);
        }

        /*
         * These domains are keyed by the outer actor alone, so the key is the same for all references
         */
        if (fullyQualifiedId.isDomain(Domain.PP) || fullyQualifiedId.isDomain(Domain.PM) || fullyQualifiedId.isDomain(Domain.PV)) {
            return EPExBindingsUtil.generateDataProtocolKeyOuterActor(outerActorUuid, fullyQualifiedId);
        }

        // Every other domain is keyed by both the outer actor and the runtime scope.
        return EPExBindingsUtil.generateDataProtocolKey(outerActorUuid, getRuntimeScope(), fullyQualifiedId);
    }

	@Override
	public Type getDeclaredTypeWithoutDTE() {
		return declaredType;
	}

	@Override
	public String toString() {
		return toString(true);
	}

	public String toString(boolean includeBrackets) {
		StringBuilder sb = new StringBuilder();
		if (includeBrackets) {
			sb.append('[');
		}
		// A level of -1 is shown as a map binding without type or scope, e.g. "[x @ map]". Other
		// levels also show the declared type, the level and the runtime scope wrapped as an
		// actor-domain Id.
		if (level == -1) {
			sb.append(fullyQualifiedId + " @ map");
		} else {
			sb
			  .append(fullyQualifiedId + " (" + getDeclaredTypeWithoutDTE() + ") @ " + level + " in " + new Id(Domain.ACTOR, runtimeScope));
		}
		if (includeBrackets) {
			sb.append(']');
		}
		return sb.toString();
	}

}
