/*
 * Holds integer identifiers for string resources as public static final int fields, read as
 * StringRes.name. Fields initialized in their declarations are inlined into callers at compile
 * time. The blank finals get their values from the static block when the class initializes. Values
 * rise in declaration order.
 */
package app.resources;

/**
 * String resource identifiers.
 */
public final class StringRes {
  public static final int abc_action_bar_home_description = 2131820557;
  /**
   * This blank final is assigned 2131820558 in the static block, which fills the step between
   * 2131820557 and 2131820559.
   */
  public static final int abc_action_bar_up_description;
  public static final int abc_action_menu_overflow_description = 2131820559;
  public static final int abc_action_mode_done = 2131820560;
  public static final int abc_activity_chooser_view_see_all;
  public static final int abc_activitychooserview_choose_application;
  public static final int abc_capital_off = 2131820563;
  public static final int abc_capital_on = 2131820564;
  public static final int abc_menu_alt_shortcut_label;
  public static final int abc_menu_ctrl_shortcut_label;
  public static final int abc_menu_delete_shortcut_label;
  public static final int abc_menu_enter_shortcut_label;
  public static final int abc_menu_function_shortcut_label;
  public static final int abc_menu_meta_shortcut_label;
  public static final int abc_menu_shift_shortcut_label;
  public static final int abc_menu_space_shortcut_label;
  public static final int abc_menu_sym_shortcut_label;
  public static final int abc_prepend_shortcut_label;
  public static final int abc_search_hint = 2131820575;
  public static final int abc_searchview_description_clear = 2131820576;
  public static final int abc_searchview_description_query = 2131820577;
  public static final int abc_searchview_description_search;
  public static final int abc_searchview_description_submit = 2131820579;
  public static final int abc_searchview_description_voice = 2131820580;
  public static final int abc_shareactionprovider_share_with;
  public static final int abc_shareactionprovider_share_with_application;
  public static final int abc_toolbar_collapse_description = 2131820583;
  /**
   * The sequence jumps from 2131820583 to 2131820773 here, and to 2131820857 on the next line.
   * Values stay ordered but are not contiguous.
   */
  public static final int search_menu_title = 2131820773;
  public static final int status_bar_notification_info_overflow = 2131820857;

  static {
    // This block must assign each blank final above exactly once. Unlike the inlined constants,
    // these values are read at run time and cannot appear as switch case labels.
    abc_action_bar_up_description = 2131820558;
    abc_activity_chooser_view_see_all = 2131820561;
    abc_activitychooserview_choose_application = 2131820562;
    abc_menu_alt_shortcut_label = 2131820565;
    abc_menu_ctrl_shortcut_label = 2131820566;
    abc_menu_delete_shortcut_label = 2131820567;
    abc_menu_enter_shortcut_label = 2131820568;
    abc_menu_function_shortcut_label = 2131820569;
    abc_menu_meta_shortcut_label = 2131820570;
    abc_menu_shift_shortcut_label = 2131820571;
    abc_menu_space_shortcut_label = 2131820572;
    abc_menu_sym_shortcut_label = 2131820573;
    abc_prepend_shortcut_label = 2131820574;
    abc_searchview_description_search = 2131820578;
    abc_shareactionprovider_share_with = 2131820581;
    abc_shareactionprovider_share_with_application = 2131820582;
  }
}
