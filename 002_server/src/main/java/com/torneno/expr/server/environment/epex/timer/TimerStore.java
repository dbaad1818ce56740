package com.torneno.expr.server.environment.epex.timer;

/** The store of the timers that actors schedule (the execution layer writes its members). */
public interface TimerStore {
}
