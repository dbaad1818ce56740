/*
 * Rejects concatenating assignments that index into record data outputs.
 * checkValueAssignmentValidity walks each index of an ASSIGN_CONCAT assignment and passes
 * record-field and record-relationship indices to two checks, which throw
 * AutoscaledProcessValueAssignmentException with the same message. Both checks use
 * isIdOfValueAList, which looks up the assigned id in the bindings.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordRelationshipType;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessValueAssignmentException;

public final class EvaluationValidation {

    private static final String INDEX_INTO_MAP_DATA_OUTPUTS_ERROR_MSG = "Cannot index into map (Data Outputs)";

    private EvaluationValidation() {
        // Static Class
    }

    static void checkValueAssignmentValidity(Value.Assignment value, EPExBindings bindings) {
        // Only assignments that have indices and use the ASSIGN_CONCAT operator are checked. Other
        // operators, or a null index list, pass without any check, and indices of any other type
        // are skipped.
        if (value.getIndices() != null && value.getOperator() != null && value.getOperator().equals(Lex.Token.ASSIGN_CONCAT)) {
            for (Value index : value.getIndices()) {
                if (index.getType().equals(Type.RECORD_FIELD)) {
                    handleRecordFieldValidity(value, bindings, (RecordField) index.getValue());
                } else if (index.getType().equals(Type.RECORD_RELATIONSHIP)) {
                    handleRecordRelationshipValidity(value, bindings, (RecordRelationshipReference) index.getValue());
                }
            }
        }
    }

    private static void handleRecordRelationshipValidity(
            Value.Assignment value,
            EPExBindings bindings,
            RecordRelationshipReference relationshipReference
    ) {
        String relationshipType = relationshipReference.getRecordRelationshipData().getRelationshipType();
        // Throws when the target binding holds a list or the relationship is one-to-one. For
        // example, a one-to-many relationship on a non-list binding passes.
        if (isIdOfValueAList(value.getId(), bindings) || relationshipType.equals(RecordRelationshipType.ONE_TO_ONE.value())) {
            throw new AutoscaledProcessValueAssignmentException(INDEX_INTO_MAP_DATA_OUTPUTS_ERROR_MSG);
        }
    }

    private static void handleRecordFieldValidity(Value.Assignment value, EPExBindings bindings, RecordField recordField) {
        // Passes only when all three hold: the target is not bound to a list, the assigned value
        // has type STRING, and the field has no one-to-many relationship.
        if (isIdOfValueAList(value.getId(), bindings) || !value.getType().equals(Type.STRING)
                || recordField.getRecordFieldData().hasOneToManyRelationship()) {
            throw new AutoscaledProcessValueAssignmentException(INDEX_INTO_MAP_DATA_OUTPUTS_ERROR_MSG);
        }
    }

    private static boolean isIdOfValueAList(Id valueId, EPExBindings bindings) {
        if (valueId == null) {
            throw new AutoscaledProcessNullArgumentRuntimeException(
                    "Assigned id value is null. Cannot determine type of id."
            );
        }
        // An id with no binding counts as not a list, so an unbound target is judged only by the
        // record checks.
        return bindings.get(valueId) != null && bindings.get(valueId).getType().isListType();
    }
}
