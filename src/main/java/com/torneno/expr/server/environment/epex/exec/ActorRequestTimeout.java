package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeouts of actor requests. A request annotated {@code @timeout(seconds)} must complete within that
 * many seconds of its making: the annotation is realized, when the request is made, into its deadline
 * ({@code @timeout(value: seconds, deadline: epoch milliseconds)}), which the actors it requests inherit
 * unless their own comes sooner.
 */
public final class ActorRequestTimeout {
  static final String DEADLINE_KEY = "deadline";

  private ActorRequestTimeout() {}

  /** Whether the deadline (epoch milliseconds; none when null) has passed. */
  public static boolean isTimedOut(Long timeout) {
    // The check is strict, so at the deadline's own millisecond the request has not yet timed out.
    // A null means no deadline, which never times out.
    return timeout != null && System.currentTimeMillis() > timeout;
  }

  /** The annotations with a relative {@code @timeout} given its deadline from now; others as they are. */
  public static AnnotationList realizeAnnotationList(AnnotationList annotations) {
    Annotation timeout = annotations == null ? null : annotations.getAnnotationOrNull(ActorAnnotation.TIMEOUT.getKey());
    // A timeout that already has a deadline is returned as it is, so realizing it again cannot
    // push the deadline later. A null seconds value means no timeout.
    if (timeout == null || timeout.getDictionary().containsKey(DEADLINE_KEY) || Value.isNull(timeout.getAnnotation())) {
      return annotations;
    }
    // Seconds may be fractional and are rounded to milliseconds: 1.5 seconds with now at 10_000
    // gives a deadline of 11_500.
    long deadline = System.currentTimeMillis() + Math.round(timeout.getAnnotation().doubleValue() * 1000);
    List<Annotation> realized = new ArrayList<>();
    for (int i = 0; i < annotations.size(); i++) {
      Annotation annotation = annotations.getAnnotationOrNull(annotations.get(i));
      // The comparison is by identity: only the annotation found under the timeout key is
      // replaced, and the others keep their order.
      realized.add(annotation == timeout
          ? new Annotation(timeout.getKey(), timeout.getDictionary().set(DEADLINE_KEY, Type.DOUBLE.valueOf(deadline)))
          : annotation);
    }
    return AnnotationList.of(realized.toArray(new Annotation[0]));
  }

  /**
   * The deadline of the actor that the request (an actor request record) asks for: its own {@code @timeout}'s
   * or the requesting actor's, whichever comes first; null when neither has one.
   */
  public static Long timeoutToPropagate(Record actorRequest, Long timeout) {
    // Index 0 of the request record holds its annotation records. They are realized here, so a
    // relative timeout gets a deadline counted from now.
    AnnotationList annotations = realizeAnnotationList(ServerActorDefinitionStore.valueOf((Record[]) actorRequest.getAtIndex(0)));
    Annotation own = annotations == null ? null : annotations.getAnnotationOrNull(ActorAnnotation.TIMEOUT.getKey());
    ImmutableDictionary ownMap = own == null ? null : own.getDictionary();
    Long ownDeadline = ownMap == null || Value.isNull(ownMap.get(DEADLINE_KEY)) ? null
        : ownMap.get(DEADLINE_KEY).longValue();
    if (ownDeadline == null) {
      return timeout;
    }
    // The earlier deadline wins. For example, own 5_000 and inherited 3_000 give 3_000.
    return timeout == null ? ownDeadline : Math.min(ownDeadline, timeout);
  }
}
