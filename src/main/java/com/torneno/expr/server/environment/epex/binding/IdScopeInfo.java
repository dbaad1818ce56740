package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

/** Where a binding lives: its name, the scope level that defines it, its storage key and declared type. */
public interface IdScopeInfo {
  Id getFullyQualifiedId();

  int getLevel();

  boolean isNotCurrentLevel();

  DataProtocolKey getDataProtocolKey();

  /**
   * The declared type as written; EPExBindings.getType gives the type after data type evolution.
   */
  Type getDeclaredTypeWithoutDTE();
}
