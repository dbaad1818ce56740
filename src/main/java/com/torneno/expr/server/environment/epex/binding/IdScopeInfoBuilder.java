/*
 * Collects the parts of an identifier's scope description through chained setters, then build()
 * passes itself to the IdScopeInfoImpl constructor, which copies each value through the getters.
 * The id and level are fixed at construction. The other values stay null or false unless set, and
 * build() fills in a missing declared type first.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

public class IdScopeInfoBuilder {

	private final Id fullyQualifiedId;

	private final int level;

	private ActorDefinition actorDefinition;

	private String runtimeScope;

	private String outerActorUuid;

	private boolean currentLevel;

	private Type declaredType;

	/**
	 * Fallback used by build() only when no declared type was set and no actor definition is
	 * available.
	 */
	private static final Type DEFAULT_TYPE = Type.VARIANT;

	public IdScopeInfoBuilder(final Id fullyQualifiedId, final int level) {
		this.fullyQualifiedId = fullyQualifiedId;
		this.level = level;
	}

	public IdScopeInfoBuilder actorDefinition(final ActorDefinition val) {
		actorDefinition = val;
		return this;
	}

	public IdScopeInfoBuilder runtimeScope(final String val) {
		runtimeScope = val;
		return this;
	}

	public IdScopeInfoBuilder outerActorUuid(final String val) {
		outerActorUuid = val;
		return this;
	}

	public IdScopeInfoBuilder currentLevel(final boolean val) {
		currentLevel = val;
		return this;
	}

	public IdScopeInfoBuilder declaredType(final Type declaredType) {
		this.declaredType = declaredType;
		return this;
	}

	public ActorDefinition getActorDefinition() {
		return actorDefinition;
	}

	public String getRuntimeScope() {
		return runtimeScope;
	}

	public String getOuterActorUuid() {
		return outerActorUuid;
	}

	public Id getFullyQualifiedId() {
		return fullyQualifiedId;
	}

	public boolean isCurrentLevel() {
		return currentLevel;
	}

	public Type getDeclaredType() {
		return declaredType;
	}

	public int getLevel() {
		return level;
	}

	public IdScopeInfoImpl build() {

		// An explicitly set type always wins. Otherwise the type is looked up for this id in the
		// actor definition's static scope, and the result is stored back on the builder, so a
		// later build() reuses it.
		if (declaredType == null) {
            declaredType = actorDefinition != null ? actorDefinition.getStaticScope().getDeclaredTypeWithoutDTE(fullyQualifiedId) : DEFAULT_TYPE;
		}
		return new IdScopeInfoImpl(this);
	}
}
