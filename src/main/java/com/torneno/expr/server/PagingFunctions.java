package com.torneno.expr.server;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * The language's constructors of paging records, which functions that return pages take:
 * a!pagingInfo(startIndex, batchSize, sort) and a!sortInfo(field, ascending).
 */
public class PagingFunctions implements FunctionModule {
  private static final Type<Record> PAGING_INFO = Type.getType(PagingInfo.QNAME);
  private static final Type<Record> SORT_INFO = Type.getType(SortInfo.QNAME);

  @Override
  public void registerFunctions(GenericFunctionRepository repo) {
    // No defaults are given: a parameter not passed leaves its field null. sort takes a list of
    // sortInfo records.
    repo.register(new Id(Domain.SYS, "pagingInfo"), new RecordConstructor(PAGING_INFO,
        new String[] {"startIndex", "batchSize", "sort"}, new Type<?>[] {Type.INTEGER, Type.INTEGER, SORT_INFO.listOf()},
        new Value[3]));
    // ascending defaults to false. a!sortInfo("name") gives field "name", ascending false.
    repo.register(new Id(Domain.SYS, "sortInfo"), new RecordConstructor(SORT_INFO,
        new String[] {"field", "ascending"}, new Type<?>[] {Type.STRING, Type.BOOLEAN}, new Value[] {null, Value.FALSE}));
  }

  /**
   * Builds a record of the type from its fields' values, given in the fields' order or by name; a
   * field not given takes its default, or stays null.
   */
  private static class RecordConstructor extends PublicSignature {
    private static final long serialVersionUID = 1L;

    private final Type<Record> type;
    private final String[] fields;

    RecordConstructor(Type<Record> type, String[] fields, Type<?>[] fieldTypes, Value[] defaults) {
      super(type, false, fieldTypes, new boolean[fields.length]);
      this.type = type;
      this.fields = fields;
      // The keywords are the field names, so arguments can be given by name.
      setKeywords(fields);
      setDefaultParameters(defaults);
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
      FluentRecord record = FluentRecord.create(type);
      for (int i = 0; i < fields.length; i++) {
        // params come in the fields' order; a null parameter puts a null field.
        record.put(fields[i], params[i] == null ? null : params[i].getValue());
      }
      return type.valueOf(record.toRecord());
    }
  }
}
