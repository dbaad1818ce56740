/*
 * Parses actor statements, checks that each parsed tree prints back as its exact input, and
 * evaluates it in the PV domain. Assignments come back as Assignment values that describe the
 * assignment without performing it, and actor calls come back as ACTOR_REQUEST records.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Actor statements as the parser reads them back from an actor definition's expression text. */
class ActorStatementParserTest {
  /**
   * The parser is built with an empty list and is shared by both tests.
   */
  private final ExpressionParser parser = new ExpressionParser(List.of());

  private Value eval(String statement, AppianBindings bindings) throws ScriptException {
    Tree tree = parser.parseStatement(statement);
    // The printed tree must equal the input character for character, so a parse that changes
    // spacing or quoting fails here, before evaluation.
    assertEquals(statement, tree.toString());
    // The actor invocation suffix set here is the value that actor calls carry at record index 4.
    AppianScriptContext context = AppianScriptContextBuilder.init().bindings(bindings).domain(Domain.PV)
        .actorInvocationSuffix("@published_2").build();
    return tree.eval(EvalPath.init(), context);
  }

  @Test
  void assignmentsReadBindingsAndKeepTheirTargetOperatorAndAnnotations() throws ScriptException {
    AppianBindings bindings = new AppianBindings(Domain.PV);
    bindings.put(new Id(Domain.PV, "count"), Type.INTEGER.valueOf(4));
    // The Assignment holds target pv!list, operator ASSIGN_CONCAT for <<, value 4 read from the
    // pv!count binding, index 2 from the brackets, and "s1" from the snapshot annotation.
    Value value = eval("@snapshot(\"s1\") pv!list[2] << pv!count", bindings);
    Value.Assignment assignment = (Value.Assignment) value;
    assertEquals(new Id(Domain.PV, "list"), assignment.getId());
    assertEquals(Lex.Token.ASSIGN_CONCAT, assignment.getOperator());
    assertEquals(4, assignment.getValue());
    assertEquals(2, assignment.getIndices()[0].getValue());
    assertEquals("s1", assignment.getAnnotations().getAnnotationOrNull("snapshot").getAnnotation().getValue());
    // An unbound tp! name evaluates to a null value rather than throwing, and so does a field read
    // from it.
    assertTrue(Value.isNull(eval("tp!unbound", bindings)));
    assertTrue(Value.isNull(eval("tp!unbound.field", bindings)));
    // A list given as the annotation is kept whole, so its annotation value has length 2.
    Value.Assignment listAnnotated = (Value.Assignment) eval("@snapshot({\"s1\", \"s2\"}) pv!list << pv!count", bindings);
    assertEquals(2, listAnnotated.getAnnotations().getAnnotationOrNull("snapshot").getAnnotation().getLength());
  }

  @Test
  void actorCallsAreRequestsWithNamedParametersAndTheCallersSuffix() throws ScriptException {
    // The call becomes a record: index 1 is the actor id, index 2 holds the named parameters keyed
    // with their pv! prefix, index 3 is "actor", and index 4 is the context's suffix.
    Value value = eval("pv!result: actor!0f3b-77(pv!amount: 5)", new AppianBindings(Domain.PV));
    assertEquals(Type.ACTOR_REQUEST, value.getType());
    Record request = (Record) value.getValue();
    assertEquals("0f3b-77", request.getAtIndex(1));
    assertEquals(5, ((ImmutableDictionary) request.getAtIndex(2)).get("pv!amount").getValue());
    assertEquals("actor", request.getAtIndex(3));
    assertEquals("@published_2", request.getAtIndex(4));
    // A process! call is not accepted in this context and fails with a ScriptException.
    assertThrows(ScriptException.class, () -> eval("process!timer(5)", new AppianBindings(Domain.PV)));
  }
}
