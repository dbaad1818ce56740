package com.torneno.suiteapi.applications;

/**
 * Who holds which role on an application: users by username and groups by id, for the
 * administrator, editor and viewer roles and the deny role (which overrides the others).
 */
public class ApplicationRoleMap {
  private final String[] administrators;
  private final Long[] administratorGroups;
  private final String[] editors;
  private final Long[] editorGroups;
  private final String[] viewers;
  private final Long[] viewerGroups;
  private final String[] deny;
  private final Long[] denyGroups;

  /**
   * The arrays are kept as given, not copied, and may be null. Each getter returns the very array
   * passed in, so changes to it show here.
   */
  public ApplicationRoleMap(String[] administrators, Long[] administratorGroups, String[] editors, Long[] editorGroups,
      String[] viewers, Long[] viewerGroups, String[] deny, Long[] denyGroups) {
    this.administrators = administrators;
    this.administratorGroups = administratorGroups;
    this.editors = editors;
    this.editorGroups = editorGroups;
    this.viewers = viewers;
    this.viewerGroups = viewerGroups;
    this.deny = deny;
    this.denyGroups = denyGroups;
  }

  public String[] getAdministrators() {
    return administrators;
  }

  public Long[] getAdministratorGroups() {
    return administratorGroups;
  }

  public String[] getEditors() {
    return editors;
  }

  public Long[] getEditorGroups() {
    return editorGroups;
  }

  public String[] getViewers() {
    return viewers;
  }

  public Long[] getViewerGroups() {
    return viewerGroups;
  }

  public String[] getDeny() {
    return deny;
  }

  public Long[] getDenyGroups() {
    return denyGroups;
  }
}
