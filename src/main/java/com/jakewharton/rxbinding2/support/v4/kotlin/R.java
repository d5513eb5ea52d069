package com.jakewharton.rxbinding2.support.v4.kotlin;

public final class R {

  public static final class attr {
    public static final int font = 0x7f0400b9;
    public static final int fontProviderAuthority = 0x7f0400bb;
    public static final int fontProviderCerts = 0x7f0400bc;
    public static final int fontProviderFetchStrategy = 0x7f0400bd;
    public static final int fontProviderFetchTimeout = 0x7f0400be;
    public static final int fontProviderPackage = 0x7f0400bf;
    public static final int fontProviderQuery = 0x7f0400c0;
    public static final int fontStyle = 0x7f0400c1;
    public static final int fontWeight = 0x7f0400c2;
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f060062;
    public static final int notification_icon_bg_color = 0x7f060063;
    public static final int ripple_material_light = 0x7f06006e;
    public static final int secondary_text_default_material_light = 0x7f060070;
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 0x7f070346;
    public static final int compat_button_inset_vertical_material = 0x7f070347;
    public static final int compat_button_padding_horizontal_material = 0x7f070348;
    public static final int compat_button_padding_vertical_material = 0x7f070349;
    public static final int compat_control_corner_material = 0x7f07034a;
    public static final int notification_action_icon_size = 0x7f070386;
    public static final int notification_action_text_size = 0x7f070387;
    public static final int notification_big_circle_margin = 0x7f070388;
    public static final int notification_content_margin_start = 0x7f070389;
    public static final int notification_large_icon_height = 0x7f07038a;
    public static final int notification_large_icon_width = 0x7f07038b;
    public static final int notification_main_column_padding_top = 0x7f07038c;
    public static final int notification_media_narrow_margin = 0x7f07038d;
    public static final int notification_right_icon_size = 0x7f07038e;
    public static final int notification_right_side_padding_top = 0x7f07038f;
    public static final int notification_small_icon_background_padding = 0x7f070390;
    public static final int notification_small_icon_size_as_large = 0x7f070391;
    public static final int notification_subtext_size = 0x7f070392;
    public static final int notification_top_pad = 0x7f070393;
    public static final int notification_top_pad_large_text = 0x7f070394;
  }

  public static final class drawable {
    public static final int notification_action_background = 0x7f08009a;
    public static final int notification_bg = 0x7f08009b;
    public static final int notification_bg_low = 0x7f08009c;
    public static final int notification_bg_low_normal = 0x7f08009d;
    public static final int notification_bg_low_pressed = 0x7f08009e;
    public static final int notification_bg_normal = 0x7f08009f;
    public static final int notification_bg_normal_pressed = 0x7f0800a0;
    public static final int notification_icon_background = 0x7f0800a1;
    public static final int notification_template_icon_bg = 0x7f0800a2;
    public static final int notification_template_icon_low_bg = 0x7f0800a3;
    public static final int notification_tile_bg = 0x7f0800a4;
    public static final int notify_panel_notification_icon_bg = 0x7f0800a5;
  }

  public static final class id {
    public static final int action_container = 0x7f09000e;
    public static final int action_divider = 0x7f090010;
    public static final int action_image = 0x7f090011;
    public static final int action_text = 0x7f090017;
    public static final int actions = 0x7f090018;
    public static final int async = 0x7f090020;
    public static final int blocking = 0x7f090024;
    public static final int chronometer = 0x7f090058;
    public static final int forever = 0x7f090081;
    public static final int icon = 0x7f09008a;
    public static final int icon_group = 0x7f09008b;
    public static final int info = 0x7f090092;
    public static final int italic = 0x7f090094;
    public static final int line1 = 0x7f09009c;
    public static final int line3 = 0x7f09009d;
    public static final int normal = 0x7f0900b6;
    public static final int notification_background = 0x7f0900b7;
    public static final int notification_main_column = 0x7f0900b8;
    public static final int notification_main_column_container = 0x7f0900b9;
    public static final int right_icon = 0x7f0900d4;
    public static final int right_side = 0x7f0900d5;
    public static final int tag_transition_group = 0x7f090108;
    public static final int text = 0x7f090109;
    public static final int text2 = 0x7f09010a;
    public static final int time = 0x7f090110;
    public static final int title = 0x7f090111;
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 0x7f0a000a;
  }

  public static final class layout {
    public static final int notification_action = 0x7f0b004b;
    public static final int notification_action_tombstone = 0x7f0b004c;
    public static final int notification_template_custom_big = 0x7f0b0053;
    public static final int notification_template_icon_group = 0x7f0b0054;
    public static final int notification_template_part_chronometer = 0x7f0b0058;
    public static final int notification_template_part_time = 0x7f0b0059;
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 0x7f0e0046;
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 0x7f0f00f4;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f0f00f5;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f00f7;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f0f00fa;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f0f00fc;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f0f0172;
    public static final int Widget_Compat_NotificationActionText = 0x7f0f0173;
  }

  public static final class styleable {
    public static final int[] FontFamily = { 0x7f0400bb, 0x7f0400bc, 0x7f0400bd, 0x7f0400be, 0x7f0400bf, 0x7f0400c0 };
    public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f0400b9, 0x7f0400c1, 0x7f0400c2 };
    public static final int FontFamily_fontProviderAuthority = 0x00000000;
    public static final int FontFamily_fontProviderCerts = 0x00000001;
    public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
    public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
    public static final int FontFamily_fontProviderPackage = 0x00000004;
    public static final int FontFamily_fontProviderQuery = 0x00000005;
    public static final int FontFamilyFont_android_font = 0x00000000;
    public static final int FontFamilyFont_android_fontStyle = 0x00000002;
    public static final int FontFamilyFont_android_fontWeight = 0x00000001;
    public static final int FontFamilyFont_font = 0x00000003;
    public static final int FontFamilyFont_fontStyle = 0x00000004;
    public static final int FontFamilyFont_fontWeight = 0x00000005;
  }
}
